package com.ralnodor.hdketang.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.ZuoYeLink;

import java.util.ArrayList;
import java.util.List;

/**
 * 作业入口列表（R.layout.item_chatlist）：图标、名称、最新提示、时间和未读数。
 */
public class HomeworkLinkAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<ZuoYeLink> links = new ArrayList<ZuoYeLink>();

	public HomeworkLinkAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	public void setLinks(List<ZuoYeLink> list) {
		links.clear();
		if (list != null) {
			links.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return links.size();
	}

	@Override
	public Object getItem(int position) {
		return links.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_chatlist, parent, false);
		}
		ZuoYeLink link = links.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.header);
		if (link.getLeftPicResId() != 0) {
			icon.setImageResource(link.getLeftPicResId());
		}
		((TextView) convertView.findViewById(R.id.name)).setText(link.getTitle());
		((TextView) convertView.findViewById(R.id.chat)).setText(link.getTitletip());
		((TextView) convertView.findViewById(R.id.time)).setText(link.getTime());
		TextView badge = (TextView) convertView.findViewById(R.id.notice_pop);
		if (badge != null) {
			int unread = link.getNotice_pop();
			if (unread > 0) {
				badge.setVisibility(View.VISIBLE);
				badge.setText(unread > 99 ? "99+" : String.valueOf(unread));
			} else {
				badge.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
}
