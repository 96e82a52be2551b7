/*
 * Shows each district as one text row from Rows, highlighted by that Area's own isChecked flag as
 * read at bind time, so the selection changes by setting the flags and letting the rows bind
 * again.
 */
package com.valrivel.register.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.register.entity.Area;

import java.util.List;

/**
 * 城市下的区县列表，选中的（isChecked）一行高亮。
 */
public class AreaListAdapter extends BaseListAdapter<Area> {

	public AreaListAdapter(Context context, List<Area> areas) {
		super(context, areas);
	}

	@Override
	protected View bindView(int position, View convertView, ViewGroup parent) {
		android.widget.TextView row = Rows.text(mContext, convertView, false);
		Area area = getItem(position);
		row.setText(Rows.notNull(area.areaname));
		Rows.setChecked(row, area.isChecked);
		return row;
	}
}
