/*
 * Binds online favourites into the shared row: resource title, description, save date and a fixed
 * favourite icon. The unread badge is always hidden. The list starts null and rows appear only
 * after setData.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.FavoriteOnline;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

/**
 * 网上收藏列表（R.layout.item_chatlist）：资源标题、描述（没有时为资源类型）和收藏日期。
 */
public class OnlineFavoritesAdapter extends BaseListAdapter<FavoriteOnline> {

	public OnlineFavoritesAdapter(Context context) {
		super(context, null);
	}

	public void setData(List<FavoriteOnline> list) {
		setList(list);
	}

	@Override
	protected View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_chatlist, parent, false);
		}
		FavoriteOnline favorite = getItem(position);
		((TextView) convertView.findViewById(R.id.name)).setText(favorite.getResTitle());
		// An empty or null description falls back to the resource type, so the second line still
		// has text.
		String desc = favorite.getDesc();
		((TextView) convertView.findViewById(R.id.chat)).setText(TextUtils.isEmpty(desc) ? favorite.getResType() : desc);
		((TextView) convertView.findViewById(R.id.time)).setText(favorite.getShouCangDate());
		View badge = convertView.findViewById(R.id.notice_pop);
		if (badge != null) {
			badge.setVisibility(View.GONE);
		}
		((ImageView) convertView.findViewById(R.id.header)).setImageResource(R.drawable.icon_pp_favorite);
		return convertView;
	}
}
