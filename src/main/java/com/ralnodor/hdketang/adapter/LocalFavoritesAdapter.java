/*
 * Binds favourites stored on the device into the shared chat-list row, showing each entry's title,
 * description, creation time and icon. The base adapter starts with a null list, and rows appear
 * only after setData supplies one.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.Favorites;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

/**
 * 本地收藏列表（R.layout.item_chatlist）：图标、标题、描述和收藏时间。
 * 与调用方共用列表，删除后 notifyDataSetChanged 即可。
 */
public class LocalFavoritesAdapter extends BaseListAdapter<Favorites> {

	/**
	 * Starts with no list; rows appear only after setData.
	 */
	public LocalFavoritesAdapter(Context context) {
		super(context, null);
	}

	public void setData(List<Favorites> list) {
		setList(list);
	}

	@Override
	protected View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_chatlist, parent, false);
		}
		Favorites favorite = getItem(position);
		((TextView) convertView.findViewById(R.id.name)).setText(favorite.getTitle());
		((TextView) convertView.findViewById(R.id.chat)).setText(favorite.getDesc());
		((TextView) convertView.findViewById(R.id.time)).setText(favorite.getCreateTime());
		// The shared layout may lack the unread badge. Favourites have no read state, so the badge
		// is hidden on every bind, recycled rows included.
		View badge = convertView.findViewById(R.id.notice_pop);
		if (badge != null) {
			badge.setVisibility(View.GONE);
		}
		ImageView icon = (ImageView) convertView.findViewById(R.id.header);
		// A recycled row may still have an image load pending from an earlier entry. Cancelling it
		// keeps that load from landing later and covering the default icon.
		if (TextUtils.isEmpty(favorite.getIcon())) {
			ImageLoader.getInstance().cancelDisplayTask(icon);
			icon.setImageResource(R.drawable.icon_pp_favorite);
		} else {
			ImageLoader.getInstance().displayImage(favorite.getIcon(), icon,
					DisplayOptions.optionsForPlaceholder(R.drawable.icon_pp_favorite));
		}
		return convertView;
	}
}
