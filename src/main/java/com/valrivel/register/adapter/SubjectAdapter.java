/*
 * Backs the subject grid. The given map is copied into a TreeMap so subjects sort by id, and
 * ordered lists them in that order, so position 0 holds the lowest id. Checked cells are positions
 * in that list: setData sets them from SubjectCache by subject name, and later calls flip them one
 * at a time. Only getItem is keyed by id.
 */
package com.valrivel.register.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnodor.hdketang.entity.CommonType;
import com.valrivel.register.cache.SubjectCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 学科宫格，可多选。数据是按学科 id（从 1 起连续编号）排列的表：第 position 格是 id 为 position + 1 的学科，
 * getItem 按 id 取学科。setData 时按已保存的学科标记选中，之后每次 setCheckedPosition 切换那一格。
 */
public class SubjectAdapter extends BaseAdapter {
	private final Context context;
	private final TreeMap<Integer, CommonType> subjects = new TreeMap<Integer, CommonType>();
	private List<CommonType> ordered = new ArrayList<CommonType>();
	private final Set<Integer> checked = new HashSet<Integer>();

	public SubjectAdapter(Context context) {
		this.context = context;
	}

	public void setData(Map<Integer, CommonType> subjectMap) {
		subjects.clear();
		if (subjectMap != null) {
			subjects.putAll(subjectMap);
		}
		// With ids {1: A, 2: B, 3: C}, ordered is [A, B, C]: cell 1 shows B, and getItem(2) also
		// returns B.
		ordered = new ArrayList<CommonType>(subjects.values());
		checked.clear();
		// Marks are positions in this ordered list, which is why the old set is cleared first.
		for (int i = 0; i < ordered.size(); i++) {
			if (SubjectCache.getInstance().containsSubject(context, ordered.get(i).getName())) {
				checked.add(i);
			}
		}
	}

	/** Toggles the cell, matching the toggle of the subject in SubjectCache. */
	public void setCheckedPosition(int position) {
		// The first call on an unchecked position adds it, and the next removes it again.
		if (!checked.remove(position)) {
			checked.add(position);
		}
	}

	@Override
	public int getCount() {
		return ordered.size();
	}

	/**
	 * 学科 id 为 subjectId 的学科；没有时为 null。
	 */
	@Override
	public Object getItem(int subjectId) {
		return subjects.get(subjectId);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = Rows.text(context, convertView, true);
		cell.setText(ordered.get(position).getName());
		Rows.setChecked(cell, checked.contains(position));
		return cell;
	}
}
