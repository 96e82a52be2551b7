/*
 * Shows Domain area names as single-choice cells built by Rows, highlighting the cell whose
 * position equals checkedPosition.
 */
package com.valrivel.register.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnodor.hdketang.entity.Domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 地区（服务域）宫格：每格一个地区名，单选，选中的格子高亮。
 */
public class AreaAdapter extends BaseAdapter {
	private final Context context;
	private List<Domain> domains = new ArrayList<Domain>();
	/**
	 * -1 marks no selection, as it matches no position.
	 */
	private int checkedPosition = -1;

	public AreaAdapter(Context context) {
		this.context = context;
	}

	/** Keeps the caller's list itself, so rows it appends later show after notifyDataSetChanged. */
	public void setData(List<Domain> domains) {
		this.domains = domains != null ? domains : new ArrayList<Domain>();
	}

	public void setCheckedPosition(int position) {
		// Only stored; visible cells show the new choice once the caller notifies the adapter and
		// getView runs again.
		this.checkedPosition = position;
	}

	@Override
	public int getCount() {
		return domains.size();
	}

	@Override
	public Object getItem(int position) {
		return position >= 0 && position < domains.size() ? domains.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = Rows.text(context, convertView, true);
		cell.setText(Rows.notNull(domains.get(position).getAreaName()));
		// Called with false too, so a recycled cell gets its state set for the area it now shows.
		Rows.setChecked(cell, position == checkedPosition);
		return cell;
	}
}
