/*
 * Pages through resource images, each page a zoomable PhotoView created on demand and filled
 * through the image loader. The view returned by instantiateItem is also the page's key object, so
 * isViewFromObject is a plain identity test and destroyItem removes that same view.
 */
package com.ralnodor.hdketang.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.VcomResourse;
import com.ralnodor.hdketang.util.DisplayOptions;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * 资源图片浏览：每页一张可缩放的图片。
 */
public class PicPagerAdapter extends PagerAdapter {

	private final Activity activity;
	private final List<VcomResourse> resources;

	public PicPagerAdapter(Activity activity, List<VcomResourse> resources) {
		this.activity = activity;
		// A null list becomes an empty one, so getCount returns 0 instead of throwing.
		this.resources = resources != null ? resources : new ArrayList<VcomResourse>();
	}

	/** 资源的图片地址：本地路径加 file:// 前缀 */
	static String imageUri(VcomResourse res) {
		// Returns null for a null resource or an empty path.
		if (res == null || TextUtils.isEmpty(res.path)) {
			return null;
		}
		return res.path.startsWith("/") ? "file://" + res.path : res.path;
	}

	@Override
	public int getCount() {
		return resources.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		PhotoView photoView = new PhotoView(activity);
		// The page must be added to the container before it is returned, as PagerAdapter requires.
		container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		ImageLoader.getInstance().displayImage(imageUri(resources.get(position)), photoView,
				DisplayOptions.optionsForPlaceholder(R.drawable.download_image_icon));
		return photoView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
