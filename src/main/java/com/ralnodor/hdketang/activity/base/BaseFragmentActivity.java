/*
 * Base for activities that host support fragments. It registers with ActivityRegistry and listens
 * for ACTION_REFRESH from onCreate until onDestroy, and it passes each broadcast to onRefresh.
 * onNewIntent stores the new intent and then calls applyIntent. Its toast, progress dialog and
 * alert dialog helpers work like those in BaseActivity, but with fewer overloads.
 */
package com.ralnodor.hdketang.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.api.ErrorMessageHelper;

/**
 * 含 Fragment 的界面的基类 (support-v4)。
 * 新的 Intent 到达时调用 applyIntent(); 收到会话列表刷新广播时调用 onRefresh()。
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	/** 会话列表/未读数变化广播 (ChatTabNotifier, PushMessageHandler 发送) */
	public static final String ACTION_REFRESH = "com.meijiale.macyandlarry.activity.CHATLIST";

	protected ProgressDialog progressDialog;
	protected AlertDialog alertDialog;
	private Toast toast;

	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onRefresh(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityRegistry.getInstance().register(this);
		IntentFilter filter = new IntentFilter(ACTION_REFRESH);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// 应用内广播, 不接收其它应用的广播
			registerReceiver(refreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(refreshReceiver, filter);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent runs before applyIntent, so getIntent inside the hook returns the new intent.
		setIntent(intent);
		applyIntent(intent);
	}

	@Override
	protected void onDestroy() {
		dismissProgressDialog();
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		try {
			unregisterReceiver(refreshReceiver);
		} catch (IllegalArgumentException e) {
			// 未注册
		}
		ActivityRegistry.getInstance().unregister(this);
		super.onDestroy();
	}

	/** 处理新的 Intent (onNewIntent 时调用) */
	protected void applyIntent(Intent intent) {
	}

	/** 收到刷新广播 */
	protected void onRefresh(Intent intent) {
	}

	public Context getContext() {
		return this;
	}

	public Activity getActivityContext() {
		return this;
	}

	public void openActivity(Class<?> cls) {
		openActivity(cls, null);
	}

	public void openActivity(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(this, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}

	public void showToast(String text) {
		if (TextUtils.isEmpty(text) || isFinishing()) {
			return;
		}
		// One toast, always short, is reused, so a new message replaces the text shown before it.
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}

	public void showToast(int resId) {
		showToast(getString(resId));
	}

	public void showMessage(String text) {
		showToast(text);
	}

	public ProgressDialog showProgressDialog(String title, String message) {
		// The dialog object is reused across calls. A null title keeps whatever title was set
		// before, and show runs only when the dialog is not already showing and the activity is
		// not finishing.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		if (title != null) {
			progressDialog.setTitle(title);
		}
		progressDialog.setMessage(message);
		if (!isFinishing() && !progressDialog.isShowing()) {
			progressDialog.show();
		}
		return progressDialog;
	}

	public ProgressDialog showProgressDialog(int resId) {
		return showProgressDialog(null, getString(resId));
	}

	public void showLoading(int resId) {
		showProgressDialog(resId);
	}

	public void showWaiting(int resId) {
		showProgressDialog(resId);
	}

	public void showProgress(int resId) {
		showProgressDialog(resId);
	}

	public void hideProgress() {
		dismissProgressDialog();
	}

	public void dismissProgress() {
		dismissProgressDialog();
	}

	/** 只有确定按钮的提示框 */
	public AlertDialog showAlert(int titleRes, String message, DialogInterface.OnClickListener okHandler) {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		// Any alert that is showing is closed first, so alertDialog holds at most one visible
		// alert.
		alertDialog = new AlertDialog.Builder(this).setTitle(titleRes).setMessage(message)
				.setPositiveButton(android.R.string.ok, okHandler).create();
		if (!isFinishing()) {
			alertDialog.show();
		}
		return alertDialog;
	}

	public void dismissProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					// 窗口已脱离
				}
			}
			// Nulled even when the dialog was not showing, so the next showProgressDialog builds a
			// fresh dialog with default settings.
			progressDialog = null;
		}
	}

	public void dismissLoading() {
		dismissProgressDialog();
	}

	public void hideWaiting() {
		dismissProgressDialog();
	}

	public AlertDialog showConfirmDialog(String title, String message, DialogInterface.OnClickListener okHandler,
			DialogInterface.OnClickListener cancelHandler, DialogInterface.OnDismissListener dismissHandler) {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		alertDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, okHandler)
				.setNegativeButton(android.R.string.cancel, cancelHandler).create();
		if (dismissHandler != null) {
			alertDialog.setOnDismissListener(dismissHandler);
		}
		if (!isFinishing()) {
			alertDialog.show();
		}
		return alertDialog;
	}

	/** 无按钮的消息框 */
	public Dialog showMessageDialog(String title, String message, DialogInterface.OnDismissListener dismissHandler) {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		alertDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).create();
		if (dismissHandler != null) {
			alertDialog.setOnDismissListener(dismissHandler);
		}
		if (!isFinishing()) {
			alertDialog.show();
		}
		return alertDialog;
	}

	/** 关闭当前显示的提示框与等待框 */
	public void dismissDialog() {
		if (alertDialog != null && alertDialog.isShowing()) {
			try {
				alertDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// 窗口已脱离
			}
		}
		// Cleared even when the dialog was not showing, so nothing keeps a reference to an old
		// dialog.
		alertDialog = null;
		dismissProgressDialog();
	}

	/** 通用请求错误处理: 关闭等待框并提示 */
	public Response.ErrorListener getErrorListener() {
		// Each call returns a new listener that closes the progress dialog and toasts the message
		// from ErrorMessageHelper; showToast drops an empty message.
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dismissProgressDialog();
				showToast(new ErrorMessageHelper().getErrorMessage(BaseFragmentActivity.this, error));
			}
		};
	}
}
