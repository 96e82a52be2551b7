/*
 * Shows the schools of one stage as text rows, each highlighted when its own isChecked flag is
 * set. It also holds the school chosen across all stage pages in one static field.
 */
package com.valrivel.register.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.register.entity.School;

import java.util.List;

/**
 * 一个学段下的学校列表，选中的（isChecked）一行高亮。
 * selected 是各学段页面共用的当前选中学校。
 */
public class SchoolAdapter extends BaseListAdapter<School> {

	/**
	 * Static, so every page sees one value; StageManager sets it to null when it is built.
	 */
	public static School selected;

	public SchoolAdapter(Activity activity, List<School> schools) {
		super(activity, schools);
	}

	@Override
	protected View bindView(int position, View convertView, ViewGroup parent) {
		TextView row = Rows.text(mContext, convertView, false);
		School school = getItem(position);
		row.setText(Rows.notNull(school.schoolName));
		Rows.setChecked(row, school.isChecked);
		return row;
	}
}
