/*
 * Backs the stage grid with one centred text cell per StuStage and marks cells by position in a
 * set. setData rebuilds that set by asking StageCache whether each stage's name is saved, and
 * setCheckedPosition then flips one position. Flipping a cell here does not touch StageCache.
 */
package com.valrivel.register.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrivel.register.cache.StageCache;
import com.valrivel.register.entity.StuStage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 学段宫格，可多选：setData 时按已保存的学段标记选中，之后每次 setCheckedPosition 切换那一格。
 */
public class StageAdapter extends BaseAdapter {
	private final Context context;
	private List<StuStage> stages = new ArrayList<StuStage>();
	/**
	 * Holds positions into the current stages list, so setData clears it whenever the list is
	 * replaced.
	 */
	private final Set<Integer> checked = new HashSet<Integer>();

	public StageAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<StuStage> stages) {
		this.stages = stages != null ? stages : new ArrayList<StuStage>();
		checked.clear();
		for (int i = 0; i < this.stages.size(); i++) {
			if (StageCache.getInstance().containsStage(context, this.stages.get(i).getName())) {
				checked.add(i);
			}
		}
	}

	/** Toggles the cell, matching the toggle of the stage in StageCache. */
	public void setCheckedPosition(int position) {
		// remove returns false for an unchecked position, which is then added: two calls with 1
		// leave cell 1 as it was.
		if (!checked.remove(position)) {
			checked.add(position);
		}
	}

	@Override
	public int getCount() {
		return stages.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null here rather than an exception.
		return position >= 0 && position < stages.size() ? stages.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = Rows.text(context, convertView, true);
		cell.setText(stages.get(position).getName());
		Rows.setChecked(cell, checked.contains(position));
		return cell;
	}
}
