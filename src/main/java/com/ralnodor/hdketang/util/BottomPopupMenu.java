/*
 * Shows a menu pinned to the bottom of the screen with photo, album, record and cancel buttons,
 * and forwards each press to an ActionListener. show() builds a new PopupWindow and inflates a new
 * layout on every call. It then binds the four buttons, optionally hides the record button and its
 * divider, and dims the host Activity to half alpha. The dismiss callback restores full alpha. The
 * context must be an Activity, because setWindowAlpha casts it. A listener must be set before any
 * button is pressed.
 */
package com.ralnodor.hdketang.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ralnodor.hdketang.R;

public class BottomPopupMenu implements View.OnClickListener {

	public Button cancelButton;
	public Button photoButton;
	public Button albumButton;
	public Button recordButton;
	private View contentView;
	private Context context;
	private PopupWindow popupWindow;

	// 是否隐藏录音功能
	private boolean hideRecord = false;

	private ActionListener listener;

	public BottomPopupMenu(Context context) {
		this.context = context;
	}

	public BottomPopupMenu(Context context, ActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Looks the buttons up in contentView, so it must run after show() has inflated the layout.
	 */
	private void bindViews(Context context) {
		photoButton = (Button) contentView.findViewById(R.id.btn_photo);
		albumButton = (Button) contentView.findViewById(R.id.btn_selet_albums);
		recordButton = (Button) contentView.findViewById(R.id.btn_record);
		cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);
	}

	/**
	 * 
	 * @param bgAlpha
	 *            参数从0.0（全透明）到1.0（不透明）
	 */
	public void setWindowAlpha(float bgAlpha) {
		// Changes the host window's layout attributes and writes them back. show() uses 0.5 while
		// the menu is open, and the dismiss callback uses 1.
		WindowManager.LayoutParams lp = ((Activity) context).getWindow()
				.getAttributes();
		lp.alpha = bgAlpha;
		((Activity) context).getWindow().setAttributes(lp);
	}

	/**
	 * 显示拍照弹框
	 */
	public void show(View parent, Context context) {
		// Replaces the stored context so that setWindowAlpha dims the window of the Activity
		// passed here.
		this.context = context;
		// A new window and content view are built on each call, so the button fields always refer
		// to the most recently shown menu.
		popupWindow = new PopupWindow();

		contentView = LayoutInflater.from(context).inflate(
				R.layout.bottom_popwindow, null);
		popupWindow.setContentView(contentView);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setAnimationStyle(R.style.Animation);// 别忘了这里设置弹窗的出场入场动画！！！
		// 下面这个东东一定要设置，要不然弹窗会显示不全！！！
		popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
		// Restores full opacity however the popup closes, whether by a button press or by a touch
		// outside it.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				setWindowAlpha(1f);
			}
		});

		bindViews(context);
		// GONE removes the record row and its divider from the layout entirely, so they take no
		// space.
		if (hideRecord) {
			contentView.findViewById(R.id.btn_record).setVisibility(View.GONE);
			contentView.findViewById(R.id.vline_record).setVisibility(View.GONE);
		}
		cancelButton.setOnClickListener(this);
		photoButton.setOnClickListener(this);
		albumButton.setOnClickListener(this);
		recordButton.setOnClickListener(this);
		// Dims the window before showing, so the backdrop is already darkened when the popup
		// appears.
		setWindowAlpha(0.5f);
		popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

	}

	public void setActionListener(ActionListener listener) {
		this.listener = listener;
	}

	/**
	 * hideRecord is read only inside show(), so this must be called before show() to take effect.
	 */
	public void setHideRecord(boolean b) {
		this.hideRecord = b;
	}

	public interface ActionListener {
		// 拍照
		void onPhotoClick();

		// 相册
		void onAlbumClick();

		void onRecordClick();

		void onCancelClick();
	}

	@Override
	public void onClick(View arg0) {
		// Dispatches on the view id. Every branch, and any other id, falls through to dismiss()
		// below, so each press closes the menu.
		switch (arg0.getId()) {
		case R.id.btn_photo:
			listener.onPhotoClick();
			break;
		case R.id.btn_selet_albums:
			listener.onAlbumClick();
			break;
		case R.id.btn_record:
			listener.onRecordClick();
			break;
		case R.id.btn_cancel:
			listener.onCancelClick();
			break;
		}
		popupWindow.dismiss();
	}

}
