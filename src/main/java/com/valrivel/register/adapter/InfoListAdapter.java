/*
 * Backs the registration summary list with label/value string pairs, each drawn as one
 * left-aligned text row by Rows. setData swaps the whole list and notifies the adapter's observers
 * to redraw.
 */
package com.valrivel.register.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册信息确认列表：每项是 {标签, 值} 两个字符串，显示为 "标签 值"。
 */
public class InfoListAdapter extends BaseAdapter {
	private final Context context;
	private List<String[]> items = new ArrayList<String[]>();

	public InfoListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * 换成新的信息表（元素为 String[2]）；null 视为空表。
	 */
	public void setData(List<String[]> items) {
		// The caller's list is kept as is, not copied.
		this.items = items != null ? items : new ArrayList<String[]>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public String[] getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = Rows.text(context, convertView, false);
		String[] item = getItem(position);
		// Short arrays still draw: {"Mobile"} shows "Mobile " and an empty array shows a single
		// space. Null strings inside an entry become empty text.
		String label = item.length > 0 ? Rows.notNull(item[0]) : "";
		String value = item.length > 1 ? Rows.notNull(item[1]) : "";
		row.setText(label + " " + value);
		return row;
	}
}
