/*
 * Shows the classes of the chosen grade as text rows named by className, each highlighted when its
 * own isChecked flag is set at bind time.
 */
package com.valrivel.register.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.register.entity.GradeInfo;

import java.util.List;

/**
 * 选中年级下的班级列表（右栏），选中的（isChecked）一行高亮。
 */
public class ClassListAdapter extends BaseListAdapter<GradeInfo.ClassInfo> {

	public ClassListAdapter(Context context, List<GradeInfo.ClassInfo> classes) {
		super(context, classes);
	}

	@Override
	protected View bindView(int position, View convertView, ViewGroup parent) {
		TextView row = Rows.text(mContext, convertView, false);
		GradeInfo.ClassInfo info = getItem(position);
		// Rows.notNull turns a missing class name into empty row text instead of "null".
		row.setText(Rows.notNull(info.className));
		Rows.setChecked(row, info.isChecked);
		return row;
	}
}
