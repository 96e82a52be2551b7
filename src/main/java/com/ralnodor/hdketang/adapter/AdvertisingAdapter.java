/*
 * Pager adapter that shows one full-width image per ad item, loaded asynchronously through the
 * shared image loader with a placeholder drawable. Page views are cached by position in a list
 * that setItems empties. Because getItemPosition returns POSITION_NONE, every notifyDataSetChanged
 * makes the pager rebuild its pages from the current items. instantiateItem either reuses the
 * cached view for a position or builds a new one and tags it with its item.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.listener.AdClickListener;
import com.ralnodor.hdketang.entity.AdertisingItem;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 此适配器只用来显示广告图片的广告页广告的图片图片
 */
public class AdvertisingAdapter extends PagerAdapter {
	private Context context;
	private List<AdertisingItem> items;
	private List<ImageView> views;
	
	//adapter内部ViewPager子项的点击监听器
	private AdClickListener listener;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	/**
	 * 
	 * @param context
	 * @param listener adapter内部ViewPager子项的点击监听器
	 */
	public AdvertisingAdapter(Context context, AdClickListener listener) {
		this.context = context;
		this.listener = listener;
		
		LayoutInflater.from(context);
		
		imageLoader = ImageLoader.getInstance();
		options = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.test_jiaoxuegg);
	}

	/**
	 * Emptying the cache forces pages for the new list to be rebuilt instead of showing stale
	 * images. views is still null here if no page has been created yet.
	 */
	public void setItems(List<AdertisingItem> items) {
		this.items = items;
		// 如果要在这里做数据更新相关的操作的话，那么务必添加更新通知函数
		if (views != null && views.size() != 0) {
			views.clear();
		}
		notifyDataSetChanged();
	}

	/**
	 * Only detaches the view from the pager; it stays in the views cache, so the next
	 * instantiateItem for the same position reuses it.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View)object);
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE marks every page as changed, so each notifyDataSetChanged destroys and
		// re-instantiates all pages.
		return POSITION_NONE;
	}
	
	@Override
	public Object instantiateItem(View container, int position) {
		if (views == null){
			views = new ArrayList<ImageView>();
		}
		
		ImageView imageView = null;
		
		try {
			// A view is created only when the cache has no entry at this index. The cache is
			// padded up to position, so the cache index always equals position.
			while (views.size() < position + 1) {
				views.add(null);
			}
			// Example: a first request for position 2 on an empty cache pads it to three nulls,
			// then fills index 2 with the new view.
			if (views.get(position) == null) {
				imageView = new ImageView(context);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				imageView.setTag(items.get(position));
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				views.set(position, imageView);
				
				imageLoader.displayImage(items.get(position).getImageUrl(), imageView, options);
			} else {
				imageView = views.get(position);
			}


			((ViewPager) container).addView(imageView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return imageView;
	}
}
