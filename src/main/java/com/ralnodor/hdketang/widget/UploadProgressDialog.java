/*
 * Non-cancelable dialog built in code that shows one file from a list, its position as
 * index/total, and a 0–100 progress bar with a percentage. The current file is chosen by counting
 * files flagged isUpload. refresh re-reads that choice and zeroes progress and the size fields,
 * and setProgress updates both the bar and the text. The cancel button runs the registered
 * listener or, without one, dismisses the dialog.
 */
package com.ralnodor.hdketang.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnodor.hdketang.entity.FileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件上传/同步进度对话框：显示当前文件名、序号（第几个/共几个）、进度条和百分比，带取消按钮。
 * 当前文件为列表中第一个尚未标记为已传（isUpload）的文件。
 * {@link #currentSize} 与 {@link #totalSize} 供调用方记录当前文件已传/总大小（KB）。
 */
public class UploadProgressDialog extends Dialog {

	/** 当前文件已传大小（KB） */
	public long currentSize;
	/** 当前文件总大小（KB） */
	public long totalSize;

	private final List<FileInfo> files = new ArrayList<FileInfo>();
	private TextView fileNameView;
	private TextView countView;
	private TextView percentView;
	private ProgressBar progressBar;
	private Button cancelButton;
	private String cancelText = "取消";
	private View.OnClickListener cancelListener;
	/**
	 * Last clamped value given to setProgress; getProgress returns it.
	 */
	private int progress;

	public UploadProgressDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		buildViews(context);
	}

	private void buildViews(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (16 * density);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);
		root.setBackgroundColor(Color.WHITE);

		fileNameView = new TextView(context);
		fileNameView.setTextColor(Color.BLACK);
		fileNameView.setSingleLine(true);
		root.addView(fileNameView);

		countView = new TextView(context);
		countView.setTextColor(Color.GRAY);
		root.addView(countView);

		// The horizontal style attribute gives a determinate bar, and the max of 100 matches the
		// percent range setProgress uses.
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		barParams.topMargin = pad / 2;
		root.addView(progressBar, barParams);

		percentView = new TextView(context);
		percentView.setGravity(Gravity.RIGHT);
		root.addView(percentView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		cancelButton = new Button(context);
		cancelButton.setText(cancelText);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cancelListener != null) {
					cancelListener.onClick(v);
				} else {
					// Without a listener the button simply closes the dialog; with one, closing is
					// left to that listener.
					dismiss();
				}
			}
		});
		root.addView(cancelButton, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
		// The back key does not close the dialog, so the cancel button is the way out.
		setCancelable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Refreshes again once the dialog is created, so the file list set before it is shown is
		// displayed.
		refresh();
	}

	/** 设置要传的文件 */
	public void setFiles(List<FileInfo> list) {
		files.clear();
		if (list != null) {
			files.addAll(list);
		}
		refresh();
	}

	/** 当前文件的序号（从 0 开始）：已标记为传完的文件数 */
	public int getCurrentIndex() {
		int done = 0;
		for (FileInfo f : files) {
			if (f.isUpload()) {
				done++;
			}
		}
		// Counts flagged files rather than searching for a position, then clamps to the last
		// index. Example: 3 files with 1 flagged gives 1 (shown 2/3); all 3 flagged gives min(3,
		// 2) = 2 (shown 3/3); an empty list gives 0.
		return Math.min(done, Math.max(files.size() - 1, 0));
	}

	/** 开始传下一个文件：进度归零并显示新的当前文件 */
	public void nextFile() {
		// Same as refresh: the current file changes only once another FileInfo reports isUpload.
		refresh();
	}

	/** 按文件列表的已传标记刷新当前文件，进度归零 */
	public void refresh() {
		currentSize = 0;
		totalSize = 0;
		if (fileNameView == null) {
			return;
		}
		if (files.isEmpty()) {
			fileNameView.setText("");
			countView.setText("");
		} else {
			int index = getCurrentIndex();
			fileNameView.setText(files.get(index).getFileName());
			countView.setText((index + 1) + "/" + files.size());
		}
		setProgress(0);
	}

	/** 设置当前文件的进度（0-100） */
	public void setProgress(int value) {
		// Clamps to 0–100: 150 shows 100% and -5 shows 0%.
		progress = Math.max(0, Math.min(100, value));
		if (progressBar != null) {
			progressBar.setProgress(progress);
			percentView.setText(progress + "%");
		}
	}

	public int getProgress() {
		return progress;
	}

	public void setCancelText(String text) {
		cancelText = text;
		// Also stored in cancelText, the value buildViews uses for the initial label.
		cancelButton.setText(text);
	}

	public void setCancelClickListener(View.OnClickListener listener) {
		this.cancelListener = listener;
	}

	public void setOnCancelClickListener(View.OnClickListener listener) {
		// Alias of setCancelClickListener.
		setCancelClickListener(listener);
	}
}
