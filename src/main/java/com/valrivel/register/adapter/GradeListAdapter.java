/*
 * Draws the grade column as text rows named by gradeName. The highlight follows one index held
 * here, not the items, and setSelectedPosition both records that index and scrolls the supplied
 * ListView to that row.
 */
package com.valrivel.register.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.register.entity.GradeInfo;

import java.util.List;

/**
 * 年级列表（左栏），选中的一行高亮，并让列表滚到这一行。
 */
public class GradeListAdapter extends BaseListAdapter<GradeInfo> {
	private final ListView listView;
	/**
	 * -1 is the no-selection value, because it equals no position in bindView.
	 */
	private int selectedPosition = -1;

	public GradeListAdapter(Context context, List<GradeInfo> grades, ListView listView) {
		super(context, grades);
		this.listView = listView;
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
		// The scroll needs a list view and an index within 0..getCount()-1; otherwise only the
		// stored index changes.
		if (listView != null && position >= 0 && position < getCount()) {
			listView.setSelection(position);
		}
	}

	@Override
	protected View bindView(int position, View convertView, ViewGroup parent) {
		TextView row = Rows.text(mContext, convertView, false);
		row.setText(Rows.notNull(getItem(position).gradeName));
		Rows.setChecked(row, position == selectedPosition);
		return row;
	}
}
