/*
 * Supplies a gallery with one image per URL, each loaded through the shared ImageLoader with the
 * default display options and labeled with its 1-based position. Rows reuse a ViewHolder kept in
 * the view's tag. setImageUrls replaces the list that getCount, getItem and getView read.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class IndexGalleryAdapter extends BaseAdapter {
    private final Context context;
    private LayoutInflater inflater;
	private List<String> imageUrls;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

	public IndexGalleryAdapter(Context context, List<String> imageUrls) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		displayOptions = DisplayOptions.defaultOptions();
		this.imageUrls = imageUrls;
	}

	public void setImageUrls(List<String> imageUrls) {
        this.imageUrls = imageUrls;
	}
	
	@Override
	public int getCount() {
		return imageUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return imageUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Inflates a new row and caches its two child views once; recycled rows take them back
		// from the tag.
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.activity_index_gallery_item, parent, false);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.id_index_gallery_item_image);
			viewHolder.numberText = (TextView) convertView.findViewById(R.id.tv_num);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Binds only when the position lies inside the current list. Position 0 is labeled 1.
		if (null != imageUrls && imageUrls.size() > position) {
			String imageUrl = imageUrls.get(position);
			imageLoader.displayImage(imageUrl, viewHolder.imageView, displayOptions);
			String num = (position + 1) + "";
			viewHolder.numberText.setText(num);
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView imageView;
		TextView numberText;
	}
}
