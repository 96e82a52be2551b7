/*
 * Shared base for the plain activities. It provides a title bar, a single reused toast, one
 * progress dialog and one alert dialog per activity, and a default Volley error handler. onCreate
 * registers the activity with ActivityRegistry and installs two receivers: one for connectivity
 * changes and one for ACTION_MESSAGES_SYNCED. When the network or WiFi state changes, the
 * receivers call empty hook methods for subclasses to override. A static count of started
 * activities tells the app whether it went to the background or came back, and onDestroy closes
 * the dialogs and undoes the registrations.
 */
package com.ralnodor.hdketang.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.sync.MessageTypeHelper;
import com.ralnodor.hdketang.util.NetworkStatusUtil;

/**
 * 所有普通界面的基类: 标题栏(title / image_btn_left / btn_right)、Toast、等待框、确认框、
 * 统一的网络错误处理、网络与前后台状态回调。
 */
public abstract class BaseActivity extends Activity {

	/** 推送同步存下新数据后发出 (NotificationHandler); 界面收到后重新载入 */
	public static final String ACTION_MESSAGES_SYNCED = "com.ralnodor.hdketang.action.MESSAGES_SYNCED";

	/** 屏幕宽高(像素), 在第一个界面创建时取得 */
	public static int screenWidth;
	/**
	 * Overwritten by every onCreate, not only the first one, with the current display metrics.
	 */
	public static int screenHeight;

	/** 当前处于前台(已 onStart 未 onStop)的界面数, 用于判断应用是否进入后台 */
	private static int startedCount = 0;

	protected LayoutInflater mInflater;

	/** 标题栏控件, 由 initTitleBar() 从布局中查找 (布局中没有时为 null) */
	protected TextView title;
	protected ImageButton image_btn_left;
	protected Button btn_right;

	protected ProgressDialog progressDialog;
	protected AlertDialog alertDialog;
	private Toast toast;
	private View titleProgress;
	/**
	 * Last known states, seeded in onCreate, so a broadcast that repeats the current state fires
	 * no callbacks.
	 */
	private boolean networkAvailable = true;
	private boolean wifiConnected = false;

	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean available = NetworkStatusUtil.getInstance().isNetworkConnected(context);
			boolean wifi = NetworkStatusUtil.getInstance().isWifiConnected(context);
			// Both flags are computed before the fields are updated, so the network callbacks and
			// the WiFi callbacks each fire only on a real change of their own state.
			boolean changed = available != networkAvailable;
			boolean wifiChanged = wifi != wifiConnected;
			networkAvailable = available;
			wifiConnected = wifi;
			if (changed) {
				// Hook order on a change: tip bar, onNetworkChanged, onConnectStateChanged, then
				// on reconnect onReload, onRetry, loadData, and finally refreshContent in both
				// directions.
				setTipVisibility(available ? View.GONE : View.VISIBLE);
				onNetworkChanged(available);
				onConnectStateChanged(available ? 1 : 0);
				if (available) {
					// 网络恢复: 重新加载断网期间可能没取到的数据, 重试失败的请求
					onReload();
					onRetry();
					loadData();
				}
				refreshContent();
			}
			if (wifiChanged) {
				onWifiState(wifi);
				onConnectionChanged(wifi ? 1 : 0);
				onDeviceState(wifi ? 1 : 0);
			}
		}
	};

	/** 推送同步后的会话广播 (ChatTabNotifier), 自己接收它并重新载入的界面不再由 syncReceiver 重复载入 */
	static final String ACTION_CHAT_LIST = "com.meijiale.macyandlarry.activity.CHATLIST";
	/**
	 * Only ever set, never cleared. Once a subclass registers for ACTION_CHAT_LIST, syncReceiver
	 * stops calling reloadMessages for the life of this activity.
	 */
	private boolean reloadsOnChatList;

	private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!reloadsOnChatList) {
				reloadMessages();
			}
		}
	};

	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// Only this two-argument overload updates the flag; the three-argument registerReceiver
		// used on newer SDKs passes by it. Both receivers registered in onCreate use filters
		// without ACTION_CHAT_LIST, so they leave the flag false.
		reloadsOnChatList |= filter.hasAction(ACTION_CHAT_LIST);
		return super.registerReceiver(receiver, filter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = LayoutInflater.from(this);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// Seeded before the connectivity receiver is registered, so the first broadcast is
		// compared against the real state and not the field defaults.
		networkAvailable = NetworkStatusUtil.getInstance().isNetworkConnected(this);
		wifiConnected = NetworkStatusUtil.getInstance().isWifiConnected(this);
		ActivityRegistry.getInstance().register(this);
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// 应用内广播, 不接收其它应用的广播
			registerReceiver(syncReceiver, new IntentFilter(ACTION_MESSAGES_SYNCED), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(syncReceiver, new IntentFilter(ACTION_MESSAGES_SYNCED));
		}
	}

	/** 布局中的消息列表 (msg_list) 滑到最后一项时加载更多 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// Runs after each setContentView. Only a pull-to-refresh list with id msg_list gets
		// load-more; any other view, or a missing one, is ignored.
		View list = findViewById(R.id.msg_list);
		if (list instanceof PullToRefreshAdapterViewBase) {
			((PullToRefreshAdapterViewBase<?>) list).setOnLastItemVisibleListener(
					new PullToRefreshBase.OnLastItemVisibleListener() {
						@Override
						public void onLastItemVisible() {
							onLoadMore();
						}
					});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		startedCount++;
		// Fires only on the 0 to 1 transition, so moving between two of the app's own activities
		// reports nothing.
		if (startedCount == 1) {
			onBackgroundStateChanged(false);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Runs only when the activity comes back after onStop, never on its first start.
		onRefreshData();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The guard keeps the count from going negative. If it is already zero, the background
		// callback still runs.
		if (startedCount > 0) {
			startedCount--;
		}
		if (startedCount == 0) {
			onBackgroundStateChanged(true);
		}
	}

	@Override
	protected void onDestroy() {
		// Dialogs are closed before super.onDestroy so that no dialog window is left on a
		// destroyed activity.
		closeProgressDialog();
		dismissAlertDialog();
		try {
			unregisterReceiver(connectivityReceiver);
		} catch (IllegalArgumentException e) {
			// 未注册
		}
		try {
			unregisterReceiver(syncReceiver);
		} catch (IllegalArgumentException e) {
			// 未注册
		}
		ActivityRegistry.getInstance().unregister(this);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	// ------------------------------------------------------------------ 上下文

	public Context getContext() {
		return this;
	}

	protected Activity getActivity() {
		return this;
	}

	protected Activity getActivityContext() {
		return this;
	}

	protected Activity getHostActivity() {
		return this;
	}

	// ------------------------------------------------------------------ 标题栏

	/**
	 * 查找标题栏控件; 左侧按钮显示并关闭当前界面。
	 */
	protected void initTitleBar() {
		// Each lookup can return null when the layout has no such view; later uses check for this
		// or fall back to findViewById.
		title = (TextView) findViewById(R.id.title);
		btn_right = (Button) findViewById(R.id.btn_right);
		titleProgress = findViewById(R.id.pb_loading);
		initBackButton();
	}

	protected void setupTitleBar() {
		initTitleBar();
	}

	protected void initBaseViews() {
		initTitleBar();
	}

	protected void initCommonViews() {
		initTitleBar();
	}

	/** 初始化视图之后调用: 标题栏与网络提示 */
	protected void afterInitView() {
		initTitleBar();
		setTipVisibility(networkAvailable ? View.GONE : View.VISIBLE);
	}

	protected void l() {
		initBackButton();
	}

	protected void initBackButton() {
		image_btn_left = (ImageButton) findViewById(R.id.image_btn_left);
		if (image_btn_left != null) {
			// The button is made visible here, so any layout that contains it gets a working back
			// button.
			image_btn_left.setVisibility(View.VISIBLE);
			image_btn_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	protected void setHeaderTitle(String text) {
		// Looks the view up every time instead of using the title field, so it also works before
		// initTitleBar has run.
		TextView titleView = (TextView) findViewById(R.id.title);
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/** 按消息类型设置标题 */
	protected void setTitleForType(int messageType) {
		setHeaderTitle(MessageTypeHelper.getMessageTitle(messageType));
	}

	/** 标题栏显示"加载中..." */
	protected void showLoadingTitle() {
		showTitleProgress();
		setHeaderTitle("加载中...");
	}

	protected void showTitleProgress() {
		// Falls back to a fresh lookup when initTitleBar was never called.
		View progress = titleProgress != null ? titleProgress : findViewById(R.id.pb_loading);
		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}
	}

	/** 隐藏标题栏进度并恢复标题文字 */
	protected void hideTitleProgress(String text) {
		View progress = titleProgress != null ? titleProgress : findViewById(R.id.pb_loading);
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
		// A null text leaves the current title unchanged.
		if (text != null) {
			setHeaderTitle(text);
		}
	}

	protected void restoreTitle(String text) {
		hideTitleProgress(text);
	}

	/** 网络提示条 */
	protected void setTipVisibility(int visibility) {
		View tip = findViewById(R.id.ll_net_tip);
		if (tip != null) {
			tip.setVisibility(visibility);
		}
	}

	// ------------------------------------------------------------------ 跳转

	protected void openActivity(Class<?> cls) {
		openActivity(cls, null);
	}

	protected void openActivity(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(this, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}

	protected void launchActivity(Class<?> cls, Bundle bundle) {
		openActivity(cls, bundle);
	}

	// ------------------------------------------------------------------ Toast

	public void showToast(String text) {
		showToast(text, Toast.LENGTH_SHORT);
	}

	protected void showToast(int resId) {
		showToast(getString(resId));
	}

	protected void showToast(String text, int duration) {
		// Null or empty text, or a finishing activity, shows nothing.
		if (TextUtils.isEmpty(text) || isFinishing()) {
			return;
		}
		// One Toast is reused, so a quick run of messages replaces the text instead of queuing
		// several toasts. It is made on the application context.
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(), text, duration);
		} else {
			toast.setText(text);
			toast.setDuration(duration);
		}
		toast.show();
	}

	protected void showToastRes(int resId) {
		showToast(resId);
	}

	protected void showToastText(String text) {
		showToast(text);
	}

	protected void showToastWithDuration(String text, int duration) {
		showToast(text, duration);
	}

	protected void showMessage(String text) {
		showToast(text);
	}

	protected void showMessage(int resId) {
		showToast(resId);
	}

	protected void showTip(String text) {
		// Unlike showToast, each call creates its own centered toast and does no empty-text or
		// finishing check.
		Toast t = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}

	protected void showTip(int resId) {
		showTip(getString(resId));
	}

	public void showError(String text) {
		showToast(text, Toast.LENGTH_LONG);
	}

	protected void showErrorMessage(String text) {
		showError(text);
	}

	// ------------------------------------------------------------------ 等待框

	protected ProgressDialog showProgressDialog(String title, String message) {
		return showProgressDialog(title, message, null);
	}

	protected ProgressDialog showProgressDialog(String title, String message,
			DialogInterface.OnCancelListener cancelListener) {
		// When a dialog is already showing, only its title and message change and the existing
		// dialog is returned. A cancel listener passed in this case is not attached.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			return progressDialog;
		}
		progressDialog = new ProgressDialog(this);
		if (title != null) {
			progressDialog.setTitle(title);
		}
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		// Without a listener the dialog keeps the platform's default cancelable setting.
		if (cancelListener != null) {
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(cancelListener);
		}
		// On a finishing activity the dialog is still created, stored and returned, but not shown.
		if (!isFinishing()) {
			progressDialog.show();
		}
		return progressDialog;
	}

	protected ProgressDialog showProgressDialog(String message) {
		return showProgressDialog(null, message, null);
	}

	protected ProgressDialog showProgressDialog(int resId) {
		return showProgressDialog(getString(resId));
	}

	protected ProgressDialog showWaitingDialog(int resId) {
		return showProgressDialog(resId);
	}

	protected ProgressDialog showLoadingDialog(String message) {
		return showProgressDialog(message);
	}

	protected ProgressDialog showLoadingDialog(int resId) {
		return showProgressDialog(resId);
	}

	protected void showLoading(String message) {
		showProgressDialog(message);
	}

	protected void showLoading(int resId) {
		showProgressDialog(resId);
	}

	protected void showWaiting(int resId) {
		showProgressDialog(resId);
	}

	protected void showProgress() {
		showProgressDialog(R.string.waiting);
	}

	/** 显示"请稍候"等待框 (AttachmentInputHelper.LoadingListener 等回调) */
	public void showLoading() {
		showProgress();
	}

	protected void showProgress(int resId) {
		showProgressDialog(resId);
	}

	protected void showProgress(String message) {
		showProgressDialog(message);
	}

	/**
	 * 关闭 showProgressDialog 等显示的等待框。自带等待框的界面 (GroupProfileChatInfoActivity 等) 以同名方法关闭
	 * 自己的等待框, 所以本类的其它关闭方法直接关闭本类的等待框, 不经由它。
	 */
	protected void dismissProgressDialog() {
		closeProgressDialog();
	}

	/**
	 * Always nulls the field, so the next showProgressDialog builds a new dialog. dismiss can
	 * throw IllegalArgumentException once the window is detached.
	 */
	private void closeProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					// 窗口已脱离
				}
			}
			progressDialog = null;
		}
	}

	protected void dismissLoading() {
		closeProgressDialog();
	}

	protected void dismissLoadingDialog() {
		closeProgressDialog();
	}

	protected void dismissProgress() {
		closeProgressDialog();
	}

	protected void dismissWaitingDialog() {
		closeProgressDialog();
	}

	public void hideLoading() {
		closeProgressDialog();
		// Besides closing the dialog, this runs the showTitle hook (setTitleText) so subclasses
		// can restore their title.
		showTitle();
	}

	protected void hideLoadingDialog() {
		closeProgressDialog();
	}

	public void hideProgress() {
		closeProgressDialog();
	}

	protected void hideWaiting() {
		closeProgressDialog();
	}

	// ------------------------------------------------------------------ 对话框

	protected AlertDialog showAlertDialog(String title, String text) {
		dismissAlertDialog();
		// The builder's show() both creates and displays the dialog, so no isFinishing check
		// happens on this path.
		alertDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(text)
				.setPositiveButton(android.R.string.ok, null).show();
		return alertDialog;
	}

	protected AlertDialog showAlertDialog(String title, String message,
			DialogInterface.OnClickListener okHandler, DialogInterface.OnClickListener cancelHandler,
			DialogInterface.OnDismissListener dismissHandler) {
		return showAlertDialog(title, message, getString(android.R.string.ok),
				getString(android.R.string.cancel), okHandler, cancelHandler, dismissHandler);
	}

	protected AlertDialog showAlertDialog(String title, String message, String okText, String cancelText,
			DialogInterface.OnClickListener okHandler, DialogInterface.OnClickListener cancelHandler,
			DialogInterface.OnDismissListener dismissHandler) {
		dismissAlertDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(okText, okHandler);
		// A null cancelText gives a single-button dialog; showTipDialog relies on this.
		if (cancelText != null) {
			builder.setNegativeButton(cancelText, cancelHandler);
		}
		alertDialog = builder.create();
		if (dismissHandler != null) {
			alertDialog.setOnDismissListener(dismissHandler);
		}
		if (!isFinishing()) {
			alertDialog.show();
		}
		return alertDialog;
	}

	protected AlertDialog showConfirmDialog(String title, String message,
			DialogInterface.OnClickListener okHandler, DialogInterface.OnClickListener cancelHandler,
			DialogInterface.OnDismissListener dismissHandler) {
		return showAlertDialog(title, message, okHandler, cancelHandler, dismissHandler);
	}

	protected AlertDialog showConfirmDialog(String title, String message, String okText, String cancelText,
			DialogInterface.OnClickListener okHandler, DialogInterface.OnClickListener cancelHandler,
			DialogInterface.OnDismissListener dismissHandler) {
		return showAlertDialog(title, message, okText, cancelText, okHandler, cancelHandler, dismissHandler);
	}

	protected AlertDialog showConfirmDialog(int titleRes, String message, DialogInterface.OnClickListener okHandler) {
		// This goes through the five-argument overload, so the dialog still gets a cancel button
		// labelled with android.R.string.cancel but a null handler, and that button only closes
		// the dialog.
		return showAlertDialog(getString(titleRes), message, okHandler, null, null);
	}

	protected AlertDialog showDialogMessage(int titleRes, String message, DialogInterface.OnClickListener okHandler) {
		return showConfirmDialog(titleRes, message, okHandler);
	}

	/** 同 showTipDialog */
	protected AlertDialog showAlert(int titleRes, String message, DialogInterface.OnClickListener okHandler) {
		return showTipDialog(titleRes, message, okHandler);
	}

	/** 只有一个确定按钮的提示框 */
	protected AlertDialog showTipDialog(int titleRes, String message, DialogInterface.OnClickListener okHandler) {
		return showAlertDialog(getString(titleRes), message, getString(android.R.string.ok), null, okHandler, null,
				null);
	}

	/** 无按钮的消息框(如"正在查找设备...") */
	protected Dialog showMessageDialog(String title, String message, DialogInterface.OnDismissListener dismissHandler) {
		dismissAlertDialog();
		// Has no buttons, so callers close it with dismissAlertDialog or dismissDialog.
		alertDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).create();
		if (dismissHandler != null) {
			alertDialog.setOnDismissListener(dismissHandler);
		}
		if (!isFinishing()) {
			alertDialog.show();
		}
		return alertDialog;
	}

	protected void dismissAlertDialog() {
		if (alertDialog != null) {
			if (alertDialog.isShowing()) {
				try {
					alertDialog.dismiss();
				} catch (IllegalArgumentException e) {
					// 窗口已脱离
				}
			}
			alertDialog = null;
		}
	}

	/** 弹出菜单所依附的界面 (PopupMenuHelper.show 的 context 参数) */
	protected Context getPopupPosition() {
		return this;
	}

	/** 关闭当前显示的提示框与等待框 */
	protected void dismissDialog() {
		dismissAlertDialog();
		closeProgressDialog();
	}

	// ------------------------------------------------------------------ 网络错误

	/**
	 * 通用的请求错误处理: 关闭等待框并提示错误信息。
	 */
	public Response.ErrorListener getErrorListener() {
		// Each call returns a new listener. The message comes from ErrorMessageHelper, and an
		// empty message means no toast appears.
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				closeProgressDialog();
				showToast(new ErrorMessageHelper().getErrorMessage(BaseActivity.this, error));
			}
		};
	}

	protected Response.ErrorListener getDefaultErrorListener() {
		return getErrorListener();
	}

	protected Response.ErrorListener defaultErrorListener() {
		return getErrorListener();
	}

	// ------------------------------------------------------------------ 其它

	protected void clearNotification(int id) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.cancel(id);
		}
	}

	/** 从其它界面返回时调用, 子类在此刷新数据 */
	protected void onRefreshData() {
	}

	/** 网络恢复时调用, 子类从头重新加载数据 */
	protected void onReload() {
	}

	/** 网络恢复时调用, 子类重试失败的请求 */
	protected void onRetry() {
	}

	/** 推送同步存下新数据后调用 (ACTION_MESSAGES_SYNCED), 子类重新载入消息 */
	protected void reloadMessages() {
		// Default calls reloadData, so a subclass can override either method.
		reloadData();
	}

	protected void reloadData() {
	}

	/** 网络恢复时调用, 子类重新载入数据 */
	protected void loadData() {
	}

	/** 消息列表滑到最后一项时调用, 子类加载更多 */
	protected void onLoadMore() {
	}

	/** 载入结束 (hideLoading) 时调用, 子类恢复标题 */
	public void showTitle() {
		setTitleText();
	}

	public void setTitleText() {
	}

	/** 网络状态变化时调用, 子类刷新界面 */
	public void refreshContent() {
	}

	/** 应用进入后台(true)或回到前台(false) */
	protected void onBackgroundStateChanged(boolean isBackground) {
	}

	/** 网络连接状态变化: 1 已连接, 0 断开 */
	protected void onConnectStateChanged(int connected) {
	}

	/** WiFi 连接状态变化: 1 已连接, 0 断开 */
	protected void onConnectionChanged(int status) {
	}

	/** WiFi 连接状态变化: 1 已连接, 0 断开 */
	protected void onDeviceState(int state) {
	}

	protected void onNetworkChanged(boolean networkAvailable) {
	}

	protected void onWifiState(boolean connected) {
	}

	/** 按当前网络状态刷新界面上的网络提示条 */
	protected void refreshViews() {
		// Updates the stored state without firing any hooks, so the next connectivity broadcast is
		// compared against this value.
		networkAvailable = NetworkStatusUtil.getInstance().isNetworkConnected(this);
		setTipVisibility(networkAvailable ? View.GONE : View.VISIBLE);
	}
}
