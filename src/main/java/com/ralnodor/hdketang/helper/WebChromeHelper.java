/*
 * WebChromeClient for the web screens, forwarding titles, file choosing and fullscreen video. It
 * holds two pieces of state: the pending file callback, and the fullscreen view with its callback.
 * The host must pass its onActivityResult and back presses to this object, or a file choice never
 * reaches the page and fullscreen cannot be left with the back key.
 */
package com.ralnodor.hdketang.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.ralnodor.hdketang.activity.base.BaseWebActivity;

/**
 * 网页模块的 WebChromeClient: 网页选择文件 (&lt;input type=file&gt;)、视频全屏、标题回传。
 * 全屏视频放在 frame 中并隐藏网页; 返回键先退出全屏。
 */
public class WebChromeHelper extends WebChromeClient {

	/**
	 * Request code the host matches in onActivityResult. It must differ from any other request
	 * code that Activity uses.
	 */
	public static final int REQUEST_FILE_CHOOSER = 0x5101;

	private final Context context;
	private final WebView webView;
	private final LinearLayout frame;
	private ValueCallback<Uri[]> filePathCallback;
	private View customView;
	private CustomViewCallback customViewCallback;

	public WebChromeHelper(Context context, WebView webView, LinearLayout frame) {
		this.context = context;
		this.webView = webView;
		this.frame = frame;
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
		// Only BaseWebActivity hosts receive the title. Other contexts ignore it.
		if (context instanceof BaseWebActivity) {
			((BaseWebActivity) context).onReceivedTitle(title);
		}
	}

	@Override
	public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
		// Without an Activity, startActivityForResult cannot be called. Returning false tells the
		// WebView that the chooser was not handled.
		if (!(context instanceof Activity)) {
			return false;
		}
		// A still-pending callback is answered with null first, because the WebView expects every
		// callback to be answered exactly once.
		if (filePathCallback != null) {
			filePathCallback.onReceiveValue(null);
		}
		filePathCallback = callback;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		try {
			((Activity) context).startActivityForResult(Intent.createChooser(intent, "选择文件"), REQUEST_FILE_CHOOSER);
			return true;
		} catch (ActivityNotFoundException e) {
			// The WebView keeps the callback when false is returned, so the field is cleared to
			// keep a later result from being sent to it.
			filePathCallback = null;
			return false;
		}
	}

	/** 界面收到 Activity 结果时调用: 把选中的文件交给网页 (取消时交 null) */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_FILE_CHOOSER || filePathCallback == null) {
			return;
		}
		Uri[] result = null;
		// Only the single Uri in getData is passed on. A cancel or a missing Uri gives null, which
		// the page reads as no file chosen.
		if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			result = new Uri[] { data.getData() };
		}
		filePathCallback.onReceiveValue(result);
		// Cleared so that each callback is answered only once.
		filePathCallback = null;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// A second fullscreen request while one is shown is refused at once, so the WebView does
		// not wait on the new view.
		if (customView != null) {
			callback.onCustomViewHidden();
			return;
		}
		customView = view;
		customViewCallback = callback;
		if (frame != null) {
			// The video fills the frame, and the WebView is hidden so that only the video shows.
			frame.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			frame.setVisibility(View.VISIBLE);
		}
		if (webView != null) {
			webView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onHideCustomView() {
		// Returns when nothing is in fullscreen, so repeated calls do nothing.
		if (customView == null) {
			return;
		}
		if (frame != null) {
			frame.removeView(customView);
		}
		if (webView != null) {
			webView.setVisibility(View.VISIBLE);
		}
		// Cleared before the callback runs, so if the callback triggers onHideCustomView again,
		// the early return stops it.
		customView = null;
		if (customViewCallback != null) {
			customViewCallback.onCustomViewHidden();
			customViewCallback = null;
		}
	}

	/** 全屏播放中按返回键: 退出全屏并返回 true */
	public boolean handleBackPressed() {
		// The host calls this from its back handling. A false result lets the normal back action
		// go ahead.
		if (customView != null) {
			onHideCustomView();
			return true;
		}
		return false;
	}
}
