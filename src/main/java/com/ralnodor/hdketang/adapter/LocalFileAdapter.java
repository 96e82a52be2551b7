/*
 * Lists FileInfo entries as rows that show a select icon, the file type, the name and the
 * formatted size. Row views are found once, when item_localfile is inflated, and kept in a
 * FileHolder set as the view's tag, so recycled rows get them back through getTag. The adapter
 * reads straight from the list it holds, so changes to that list, or a new list from setItems,
 * show only after the adapter is notified.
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
import com.ralnodor.hdketang.entity.FileInfo;
import com.ralnodor.hdketang.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class LocalFileAdapter extends BaseAdapter{
	
	private Context context;
	/**
	 * The constructor replaces this empty list with the one passed in. getCount dereferences it,
	 * so neither the constructor nor setItems may be given null.
	 */
	private List<FileInfo> items = new ArrayList<FileInfo>();
	private LayoutInflater inflater;

	
	public LocalFileAdapter(Context context, List<FileInfo> items) {
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public List<FileInfo> getItems() {
		return items;
	}

	public void setItems(List<FileInfo> items) {
		// Only the reference changes. The list view redraws once the adapter is notified of the
		// change.
		this.items = items;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		FileHolder viewHolder = null;
		// Any failure while binding is caught, so a bad FileInfo leaves the row partly filled
		// instead of crashing. A null format shows an empty type label.
		try {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_localfile, null);
				viewHolder = new FileHolder();
				viewHolder.selectIcon = (ImageView)convertView.findViewById(R.id.iv_select);
				viewHolder.fileType = (TextView)convertView.findViewById(R.id.tv_filetype);
				viewHolder.fileName = (TextView)convertView.findViewById(R.id.tv_filename);
				viewHolder.fileSize = (TextView)convertView.findViewById(R.id.tv_filesize);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (FileHolder)convertView.getTag();
			}
			
			FileInfo info = (FileInfo)getItem(position);
			// The select icon's selected state mirrors the file's checked flag. It is set on every
			// bind, so recycled rows do not keep an old selection.
			viewHolder.selectIcon.setSelected(info.isChecked());
			// The format is upper-cased for display, so pdf shows as PDF.
			viewHolder.fileType.setText(info.getFileFormat() == null ? "" : info.getFileFormat().toUpperCase());
			viewHolder.fileName.setText(info.getFileName());
			viewHolder.fileSize.setText(FileUtils.formatFileSize(info.getFilesize()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	static class FileHolder{
		ImageView 	selectIcon;
		TextView 	fileType;
		TextView 	fileName;
		TextView 	fileSize;
	}

}
