/*
 * Bottom-anchored dialog built entirely in code: a hidden title row, two action rows and a cancel
 * row set apart by a gap, all 48dp tall and full width. Each row dismisses the dialog first, then
 * calls the matching ShareMenuListener method when a listener was given. setTitleText shows the
 * title row only for non-empty text.
 */
package com.ralnodor.hdketang.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnodor.hdketang.R;

/**
 * 底部弹出的图片来源菜单：标题、“拍照”、“从相册选择”、“取消”。
 * 点击菜单项后关闭对话框并回调 {@link ShareMenuListener}。
 */
public class ShareDialog extends Dialog {

	private final ShareMenuListener listener;
	private final TextView titleView;

	/**
	 * @param type 菜单类型；目前只有 1：选取照片（拍照 / 相册）
	 */
	public ShareDialog(Context context, ShareMenuListener listener, int type) {
		// R.style.DialogStyle supplies the dialog's theme. The no-title feature has to be
		// requested before setContentView.
		super(context, R.style.DialogStyle);
		this.listener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		float density = context.getResources().getDisplayMetrics().density;
		// Converts dp to pixels: 48dp at density 2.0 is 96 pixels.
		int itemHeight = (int) (48 * density);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		titleView = createItem(context, "", itemHeight);
		titleView.setTextColor(Color.GRAY);
		titleView.setVisibility(View.GONE);
		root.addView(titleView);

		TextView takePhoto = createItem(context, "拍照", itemHeight);
		takePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses before calling back, so the dialog is already closing when the
				// listener runs.
				dismiss();
				if (ShareDialog.this.listener != null) {
					ShareDialog.this.listener.onTakePhoto();
				}
			}
		});
		root.addView(takePhoto);

		TextView pickPhoto = createItem(context, "从相册选择", itemHeight);
		pickPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (ShareDialog.this.listener != null) {
					ShareDialog.this.listener.onPickPhoto();
				}
			}
		});
		root.addView(pickPhoto);

		TextView cancel = createItem(context, "取消", itemHeight);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (ShareDialog.this.listener != null) {
					ShareDialog.this.listener.onCancel();
				}
			}
		});
		LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
		// Only the cancel row gets a top margin, which sets it apart from the two actions.
		cancelParams.topMargin = (int) (8 * density);
		root.addView(cancel, cancelParams);

		setContentView(root);
		Window window = getWindow();
		if (window != null) {
			// BOTTOM gravity with full width and wrapped height makes the menu sit along the
			// bottom edge of the screen.
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}

	private static TextView createItem(Context context, String text, int height) {
		TextView item = new TextView(context);
		item.setText(text);
		item.setGravity(Gravity.CENTER);
		item.setTextSize(16);
		item.setTextColor(Color.BLACK);
		item.setBackgroundColor(Color.WHITE);
		item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		return item;
	}

	/** 设置菜单标题（为空时不显示标题） */
	public void setTitleText(String title) {
		titleView.setText(title);
		// Both null and empty text hide the row, so the menu then starts with the first action.
		titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
	}
}
