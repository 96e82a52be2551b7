/*
 * Base for screens built around one PBWebView. onCreate sets the subclass layout, finds the web
 * view through the overridable createWebView → findWebView → getWebView chain, stores it in
 * baseWebView and configures it. Every navigation passes through loadInWebViewCheck, which either
 * hands the URL to the system with an intent or lets the page load it. The page-start and
 * page-finish callbacks toggle the loading layout. Back presses walk the page history before
 * closing the screen, and onDestroy tears down the web view. When isUserJsEnabled() returns true,
 * pages can call window.android.close() to finish the screen.
 */
package com.ralnodor.hdketang.activity.base;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnodor.hdketang.R;
import com.valrivel.common.widget.webview.PBWebView;

import java.net.URISyntaxException;
import java.util.Locale;

/**
 * 网页界面的基类。子类给出布局 (getLayoutId) 并可通过 createWebView / findWebView / getWebView
 * 指定其中的 PBWebView (默认 R.id.webview_layout)。页面加载中显示 R.id.rl_loading
 * (useNoLoadingLayout() 为 true 时不显示); tel:/mailto:/sms:/应用商店及可下载文件交给系统打开。
 */
public abstract class BaseWebActivity extends BaseActivity {

	/** 网页界面收到的 Activity 结果 (如网页中选择文件) 交给它处理 */
	public interface ActivityResultHandler {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	protected PBWebView baseWebView;
	/** 页面类型 (UXinPublicWebActivity 的 mType) */
	protected int webType;
	protected ActivityResultHandler resultHandler;

	/**
	 * Matched against the lower-cased URL with any query string removed, so a link ending in one
	 * of these suffixes is opened outside the web view.
	 */
	private static final String[] DOWNLOAD_SUFFIXES = { ".apk", ".zip", ".rar", ".doc", ".docx", ".xls", ".xlsx",
			".ppt", ".pptx", ".pdf", ".mp3", ".mp4", ".avi", ".wmv", ".flv", ".txt" };

	protected abstract int getLayoutId();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before createWebView(), because the default lookup uses
		// findViewById on it.
		setContentView(getLayoutId());
		// A null result skips all web setup and leaves baseWebView null. loadUrl, onBackPressed
		// and onDestroy each check for that case.
		PBWebView webView = createWebView();
		if (webView != null) {
			setWebView(webView);
			initWebView(webView);
		}
	}

	protected PBWebView createWebView() {
		return findWebView();
	}

	protected PBWebView findWebView() {
		return getWebView();
	}

	protected PBWebView getWebView() {
		return (PBWebView) findViewById(R.id.webview_layout);
	}

	protected void setWebView(PBWebView webView) {
		this.baseWebView = webView;
	}

	/** 设置网页参数与回调 */
	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	protected void initWebView(PBWebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(false);
		if (isUserJsEnabled()) {
			// The bridge object is exposed to page scripts as the global name "android".
			webView.addJavascriptInterface(new UserJsBridge(), "android");
		}
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Forwards to the activity method so subclasses can change routing by overriding
				// it. Returning true stops the web view from loading the URL itself.
				return BaseWebActivity.this.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Shows the loading layout on every page start. onPageFinished hides it again.
				setLoadingVisible(true);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				setLoadingVisible(false);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				BaseWebActivity.this.onReceivedTitle(title);
			}
		});
	}

	/** 是否向网页提供 window.android (当前用户信息, 关闭页面) */
	protected boolean isUserJsEnabled() {
		return false;
	}

	/** 为 true 时页面加载中不显示加载布局 */
	protected boolean useNoLoadingLayout() {
		return false;
	}

	/** 网页标题 */
	public void onReceivedTitle(String title) {
	}

	/** 页面内跳转: 系统处理的链接返回 true, 其余在本页加载 */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// A true result means the link was handled outside the web view, or was empty.
		return loadInWebViewCheck(this, url);
	}

	/** 在本页加载; 系统处理的链接交给系统 */
	protected void loadUrl(String url) {
		if (TextUtils.isEmpty(url) || baseWebView == null) {
			return;
		}
		if (!loadInWebViewCheck(this, url)) {
			baseWebView.loadUrl(url);
		}
	}

	/**
	 * 判断链接是否应由系统打开 (电话、短信、邮件、应用商店、可下载文件)。是则打开并返回 true,
	 * 应在网页中加载时返回 false。
	 */
	protected boolean loadInWebViewCheck(Context context, String url) {
		// An empty URL counts as handled: nothing opens and the caller loads nothing.
		if (TextUtils.isEmpty(url)) {
			return true;
		}
		// Locale.US keeps scheme and suffix matching case-insensitive no matter what the device
		// locale is.
		String lower = url.toLowerCase(Locale.US);
		boolean external = lower.startsWith("tel:") || lower.startsWith("sms:") || lower.startsWith("smsto:")
				|| lower.startsWith("mailto:") || lower.startsWith("market:") || lower.startsWith("intent:");
		if (!external && (lower.startsWith("http://") || lower.startsWith("https://"))) {
			String path = lower;
			int q = path.indexOf('?');
			if (q >= 0) {
				path = path.substring(0, q);
			}
			for (String suffix : DOWNLOAD_SUFFIXES) {
				if (path.endsWith(suffix)) {
					external = true;
					break;
				}
			}
		}
		if (!external) {
			return false;
		}
		try {
			Intent intent;
			// An intent: URI is parsed and its component and selector are cleared. With BROWSABLE
			// added, only activities that accept browsable intents for that action and data can
			// match.
			if (lower.startsWith("intent:")) {
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
			} else {
				// The original URL is used, not the lower-cased copy, so case-sensitive parts of
				// the path keep their case.
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			}
			// NEW_TASK lets startActivity work even when the context given is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			showToast("没有可以打开该链接的应用");
		} catch (URISyntaxException e) {
			showToast("没有可以打开该链接的应用");
		}
		// Returns true even when no app could open the link, so the web view never tries to load a
		// non-web scheme.
		return true;
	}

	@Override
	public void dismissProgress() {
		super.dismissProgress();
	}

	@Override
	public AlertDialog showTipDialog(int titleRes, String message, DialogInterface.OnClickListener okHandler) {
		return super.showTipDialog(titleRes, message, okHandler);
	}

	public void showLoading(String title, String message) {
		showProgressDialog(title, message);
	}

	private void setLoadingVisible(boolean visible) {
		// Subclasses that return true from useNoLoadingLayout() never have rl_loading touched.
		if (useNoLoadingLayout()) {
			return;
		}
		// Layouts without rl_loading are allowed; the lookup result is null-checked.
		View loading = findViewById(R.id.rl_loading);
		if (loading != null) {
			loading.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back first steps through the page history. Only when there is no history left does the
		// screen close.
		if (baseWebView != null && baseWebView.canGoBack()) {
			baseWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		if (baseWebView != null) {
			// Stops loading and destroys the web view before super.onDestroy().
			baseWebView.stopLoading();
			baseWebView.destroy();
		}
		super.onDestroy();
	}

	/** 网页可调用的本地方法 (window.android) */
	public class UserJsBridge {
		@JavascriptInterface
		public void close() {
			// Methods marked with @JavascriptInterface are called on a web view thread, not the UI
			// thread, so finish() is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}
	}
}
