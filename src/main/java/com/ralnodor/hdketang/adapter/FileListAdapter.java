/*
 * Shows files and folders in a grid and uses the caller's list directly, so the caller changes it
 * and then calls notifyDataSetChanged. The check mode flag, switched by setCheckMode, decides
 * whether files show their tick mark, whose selected state mirrors each file's checked flag;
 * folders never show one. getFileInfo is the typed form of getItem.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.FileInfo;
import com.ralnodor.hdketang.util.FileUtils;

import java.util.ArrayList;

/**
 * 选择文件界面的文件网格（R.layout.item_localfile）：目录显示“文件夹”，文件显示格式、名称和大小。
 * 选择模式下文件显示勾选标记（iv_select，选中时为 selected 状态），目录不可勾选。
 * 与调用方共用文件列表，调用方改动列表后 notifyDataSetChanged 即可。
 */
public class FileListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final ArrayList<FileInfo> files;
	private boolean checkMode;

	public FileListAdapter(Context context, ArrayList<FileInfo> files) {
		this.inflater = LayoutInflater.from(context);
		// A null list is replaced by an empty one owned by the adapter, which the caller cannot
		// reach.
		this.files = files != null ? files : new ArrayList<FileInfo>();
	}

	public boolean isCheckMode() {
		return checkMode;
	}

	public void setCheckMode(boolean checkMode) {
		this.checkMode = checkMode;
		notifyDataSetChanged();
	}

	public FileInfo getFileInfo(int position) {
		return files.get(position);
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_localfile, parent, false);
		}
		ImageView selectIcon = (ImageView) convertView.findViewById(R.id.iv_select);
		TextView typeView = (TextView) convertView.findViewById(R.id.tv_filetype);
		TextView nameView = (TextView) convertView.findViewById(R.id.tv_filename);
		TextView sizeView = (TextView) convertView.findViewById(R.id.tv_filesize);

		FileInfo info = files.get(position);
		nameView.setText(info.getFileName());
		if (info.isDirectory()) {
			typeView.setText("文件夹");
			sizeView.setText("");
			// Folders hide the mark in either mode, so they can never appear chosen.
			selectIcon.setVisibility(View.GONE);
		} else {
			String format = info.getFileFormat();
			// The format is shown in upper case, so "pdf" shows as "PDF"; a null or empty format
			// shows nothing.
			typeView.setText(TextUtils.isEmpty(format) ? "" : format.toUpperCase());
			sizeView.setText(FileUtils.formatFileSize(info.getFilesize()));
			selectIcon.setVisibility(checkMode ? View.VISIBLE : View.GONE);
			// The selected state is set on every file bind, so a recycled view never keeps the
			// previous file's state.
			selectIcon.setSelected(info.isChecked());
		}
		return convertView;
	}
}
