package com.valrivel.common.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

/**
 * 对话框工具: one shared progress dialog and plain custom dialogs.
 */
public class DialogUtil {

	private static DialogUtil instance;

	private ProgressDialog progressDialog;

	private DialogUtil() {
	}

	public static synchronized DialogUtil getInstance() {
		if (instance == null) {
			instance = new DialogUtil();
		}
		return instance;
	}

	/**
	 * Shows a progress dialog with the message, replacing one still showing. Nothing is shown
	 * for an activity that is finishing.
	 */
	public void showProgressDialog(Context context, String message, boolean cancelable) {
		dismissProgressDialog();
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(cancelable);
		progressDialog.setCanceledOnTouchOutside(cancelable);
		progressDialog.show();
	}

	/** Closes the progress dialog if one is showing. */
	public void dismissProgressDialog() {
		ProgressDialog dialog = progressDialog;
		progressDialog = null;
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				// the window of its activity is already gone
				LogUtil.e(e);
			}
		}
	}

	/**
	 * Shows a dialog without title whose content is the given layout, placed with the gravity
	 * and as wide as the given part (0..1) of the screen width. The caller looks up the views
	 * with {@link Dialog#findViewById(int)}.
	 */
	public Dialog showNoTitleCustoDialog(Context context, int layoutId, int gravity, float widthRatio,
			boolean cancelable) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layoutId);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelable);
		Window window = dialog.getWindow();
		if (window != null) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			WindowManager.LayoutParams params = window.getAttributes();
			params.gravity = gravity;
			params.width = (int) (metrics.widthPixels * widthRatio);
			window.setAttributes(params);
		}
		dialog.show();
		return dialog;
	}
}
