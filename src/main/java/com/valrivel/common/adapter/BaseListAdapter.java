package com.valrivel.common.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a List of T. Subclasses fill a row in bindView. Listeners registered with
 * setOnInViewClickListener / setOnInViewLongClickListener for a view id are attached to that view
 * in every row and receive the row view, the clicked view, the position and the row's item.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	public interface OnInternalClickListener {
		void OnInternalClick(View parentV, View v, Integer position, Object values);
	}

	public interface OnInternalLongClickListener {
		void onInternalLongClick(View parentV, View v, Integer position, Object values);
	}

	protected Context mContext;
	protected List<T> list;
	protected LayoutInflater mInflater;

	private final SparseArray<OnInternalClickListener> clickListeners = new SparseArray<OnInternalClickListener>();
	private final SparseArray<OnInternalLongClickListener> longClickListeners = new SparseArray<OnInternalLongClickListener>();

	public BaseListAdapter(Context context, List<T> list) {
		this.mContext = context;
		this.list = list != null ? list : new ArrayList<T>();
		this.mInflater = LayoutInflater.from(context);
	}

	/**
	 * Fills (and if convertView is null, creates) the view of the row at position.
	 */
	protected abstract View bindView(int position, View convertView, ViewGroup parent);

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public T getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = bindView(position, convertView, parent);
		attachInternalListeners(row, position, getItem(position));
		return row;
	}

	private void attachInternalListeners(final View row, final int position, final Object item) {
		if (row == null) {
			return;
		}
		for (int i = 0; i < clickListeners.size(); i++) {
			View inView = row.findViewById(clickListeners.keyAt(i));
			final OnInternalClickListener listener = clickListeners.valueAt(i);
			if (inView != null && listener != null) {
				inView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.OnInternalClick(row, v, position, item);
					}
				});
			}
		}
		for (int i = 0; i < longClickListeners.size(); i++) {
			View inView = row.findViewById(longClickListeners.keyAt(i));
			final OnInternalLongClickListener listener = longClickListeners.valueAt(i);
			if (inView != null && listener != null) {
				inView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						listener.onInternalLongClick(row, v, position, item);
						return true;
					}
				});
			}
		}
	}

	public void setOnInViewClickListener(int viewId, OnInternalClickListener listener) {
		clickListeners.put(viewId, listener);
	}

	public void setOnInViewLongClickListener(int viewId, OnInternalLongClickListener listener) {
		longClickListeners.put(viewId, listener);
	}

	/**
	 * Replaces the data set and redraws.
	 */
	public void setList(List<T> list) {
		this.list = list != null ? list : new ArrayList<T>();
		notifyDataSetChanged();
	}

	public void add(T item) {
		list.add(item);
		notifyDataSetChanged();
	}

	public void addAll(List<T> items) {
		if (items != null) {
			list.addAll(items);
		}
		notifyDataSetChanged();
	}

	public void clear() {
		list.clear();
		notifyDataSetChanged();
	}
}
