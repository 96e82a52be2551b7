/*
 * Lists cached files: tapping a row's tick mark toggles that file's delete flag, and tapping
 * elsewhere asks the listener to open it. Selection lives in two places, the delete flag on each
 * item and the selectedCount counter. toggle keeps them in step, but callers must set the count
 * themselves after changing flags in bulk. Every toggle or count change reports the new total size
 * of flagged files to the listener, if there is one.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.callback.FileSelectListener;
import com.ralnodor.hdketang.entity.FileItem;
import com.ralnodor.hdketang.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 缓存管理的文件列表（R.layout.item_localfile）。点勾选标记（iv_select）切换文件的删除标记，
 * 点其它位置打开文件。每次勾选变化后报告选中文件的总大小。
 */
public class FileListAdapter2 extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<FileItem> items;
	private final FileSelectListener listener;
	/**
	 * A counter only, never rebuilt from the flags; toggle moves it by one and setSelectedCount
	 * overwrites it.
	 */
	private int selectedCount;

	public FileListAdapter2(Context context, List<FileItem> items, FileSelectListener listener) {
		this.inflater = LayoutInflater.from(context);
		this.items = items != null ? items : new ArrayList<FileItem>();
		this.listener = listener;
	}

	public int getSelectedCount() {
		return selectedCount;
	}

	/**
	 * 设置选中数量（全选/全不选后由调用方设置），并报告选中文件的总大小。
	 */
	public void setSelectedCount(int count) {
		this.selectedCount = count;
		notifySelectedSize();
	}

	/** 带删除标记的文件总大小（字节） */
	public long getSelectedSize() {
		// Recomputed by a full scan on every call: with flagged files of 100 and 250 bytes the
		// result is 350, and with nothing flagged it is 0.
		long total = 0;
		for (FileItem item : items) {
			if (item.getDeleteFlag()) {
				total += item.getSize();
			}
		}
		return total;
	}

	/** 切换第 position 个文件的删除标记 */
	public void toggle(int position) {
		FileItem item = items.get(position);
		boolean flag = !item.getDeleteFlag();
		item.setDeleteFlag(flag);
		selectedCount += flag ? 1 : -1;
		// Clamped at zero, so unflagging a file while the count is already 0 leaves it at 0
		// instead of -1.
		if (selectedCount < 0) {
			selectedCount = 0;
		}
		// The size is reported before the list redraws, so the listener has the new total first.
		notifySelectedSize();
		notifyDataSetChanged();
	}

	private void notifySelectedSize() {
		if (listener != null) {
			listener.onSelectedSizeChanged(getSelectedSize());
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_localfile, parent, false);
		}
		ImageView selectIcon = (ImageView) convertView.findViewById(R.id.iv_select);
		TextView typeView = (TextView) convertView.findViewById(R.id.tv_filetype);
		TextView nameView = (TextView) convertView.findViewById(R.id.tv_filename);
		TextView sizeView = (TextView) convertView.findViewById(R.id.tv_filesize);

		final FileItem item = items.get(position);
		nameView.setText(item.getTitle());
		typeView.setText(item.getType() == null ? "" : item.getType().toUpperCase());
		sizeView.setText(FileUtils.formatFileSize(item.getSize()));
		selectIcon.setVisibility(View.VISIBLE);
		selectIcon.setSelected(item.getDeleteFlag());
		// Both click listeners are replaced on every bind and capture this position and item, so a
		// recycled row acts on the file it now shows.
		selectIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle(position);
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// Only the path is passed on; opening the file is left to the listener.
					listener.onOpenFile(item.getPath());
				}
			}
		});
		return convertView;
	}
}
