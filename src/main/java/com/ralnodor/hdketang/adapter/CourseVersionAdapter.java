/*
 * Backs a list of course versions, where each row shows subject, version, grade and term joined by
 * single spaces. setCourseVersions copies the given list into the adapter's own, so later changes
 * to the caller's list are not seen until it is set again; a null list simply empties it.
 */
package com.ralnodor.hdketang.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.CourseVersionEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 云文件夹的教材版本列表（切换版本的弹出菜单）：每行显示“学科 版本 年级 学期”。
 */
public class CourseVersionAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<CourseVersionEntity> versions = new ArrayList<CourseVersionEntity>();

	public CourseVersionAdapter(Activity activity) {
		this.inflater = LayoutInflater.from(activity);
	}

	public void setCourseVersions(List<CourseVersionEntity> list) {
		versions.clear();
		if (list != null) {
			versions.addAll(list);
		}
		notifyDataSetChanged();
	}

	/** 版本的显示名称，空的部分略去 */
	static String describe(CourseVersionEntity entity) {
		StringBuilder sb = new StringBuilder();
		// Parts are taken in this fixed order, and empty or null ones are skipped, with a space
		// only between kept parts: subject "Math", an empty version, grade "7" and term "Up" give
		// "Math 7 Up", and all empty gives "".
		for (String part : new String[]{entity.subject, entity.version, entity.grade, entity.term}) {
			if (!TextUtils.isEmpty(part)) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(part);
			}
		}
		return sb.toString();
	}

	@Override
	public int getCount() {
		return versions.size();
	}

	@Override
	public CourseVersionEntity getItem(int position) {
		return versions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with the parent for its layout parameters but not attached, as AdapterView
			// requires.
			convertView = inflater.inflate(R.layout.item_textview, parent, false);
		}
		TextView nameView = (TextView) convertView.findViewById(R.id.tv_name);
		nameView.setText(describe(getItem(position)));
		return convertView;
	}
}
