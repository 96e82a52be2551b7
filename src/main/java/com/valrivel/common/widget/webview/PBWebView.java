/*
 * Keeps a load-progress bar drawn over the page by adding a horizontal ProgressBar as a child view
 * of the WebView and installing a ProgressClient wrapper as its chrome client from every
 * constructor. The wrapper's onProgressChanged calls updateProgress, which shows or hides the bar,
 * and then hands the call to the wrapped client. Any client the screen sets later is wrapped again
 * by the setWebChromeClient override. onScrollChanged moves the bar to the current scroll offset
 * so it stays at the top of the visible area instead of scrolling away with the content.
 */
package com.valrivel.common.widget.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * A WebView with a thin progress bar along its top edge while a page loads. The bar follows the
 * load progress whatever WebChromeClient the screen sets: that client is wrapped, and every call
 * is passed on to it.
 */
@SuppressWarnings("deprecation")
public class PBWebView extends WebView {

	private final ProgressBar progressBar;

	public PBWebView(Context context) {
		this(context, null);
	}

	public PBWebView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.webViewStyle);
	}

	public PBWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The horizontal style gives a determinate bar whose fill follows setProgress. No
		// attribute set is passed.
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// Three density-independent pixels, floored at 2 px. For example, density 0.5 gives 1.5,
		// which truncates to 1 and is raised to 2, while density 2 gives 6.
		int height = Math.max(2, (int) (3 * getResources().getDisplayMetrics().density));
		// WebView lays out its children as an AbsoluteLayout, so these params carry an x/y
		// position that starts at 0,0. onScrollChanged casts the params back to this type, so the
		// bar must keep AbsoluteLayout params.
		progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, height, 0, 0));
		// WebChromeClient reports progress from 0 to 100, so a max of 100 makes the fill equal the
		// reported percentage.
		progressBar.setMax(100);
		progressBar.setVisibility(GONE);
		addView(progressBar);
		// A wrapper with no delegate is installed here, so the bar tracks loads even if the screen
		// never sets a client.
		super.setWebChromeClient(new ProgressClient(null));
	}

	@Override
	public void setWebChromeClient(WebChromeClient client) {
		// Each call builds a fresh wrapper around the given client and replaces the previous
		// wrapper, so the client set before stops receiving calls. Passing null leaves a wrapper
		// that only drives the bar.
		super.setWebChromeClient(new ProgressClient(client));
	}

	/** Shows the bar at the given progress; 100 hides it until the next load. */
	void updateProgress(int progress) {
		// For example, 35 makes the bar visible with a 35 % fill, and 100 hides it. The next
		// report below 100 shows it again.
		if (progress >= 100) {
			progressBar.setVisibility(GONE);
		} else {
			progressBar.setVisibility(VISIBLE);
			progressBar.setProgress(progress);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// keep the bar at the top of the visible part of the page
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressBar.getLayoutParams();
		// l and t are the scroll offsets of the content. Because absolute children are placed in
		// content coordinates, copying the offsets into x and y keeps the bar pinned to the
		// top-left of what is on screen.
		lp.x = l;
		lp.y = t;
		// Setting the params again is what makes the new x and y take effect through a layout
		// pass.
		progressBar.setLayoutParams(lp);
		super.onScrollChanged(l, t, oldl, oldt);
	}

	/** Drives the bar and passes every call on to the screen's client (if any). */
	private class ProgressClient extends WebChromeClient {
		/**
		 * This may be null; every override checks it before forwarding.
		 */
		private final WebChromeClient client;

		ProgressClient(WebChromeClient client) {
			this.client = client;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar is updated first, whether or not a client is wrapped.
			updateProgress(newProgress);
			if (client != null) {
				client.onProgressChanged(view, newProgress);
			}
		}

		/**
		 * For callbacks that return nothing and have no else branch, such as this one, a null
		 * client means the call is simply dropped.
		 */
		@Override
		public void onReceivedTitle(WebView view, String title) {
			if (client != null) {
				client.onReceivedTitle(view, title);
			}
		}

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			if (client != null) {
				client.onReceivedIcon(view, icon);
			}
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			if (client != null) {
				client.onShowCustomView(view, callback);
			} else {
				// With no wrapped client, the base WebChromeClient implementation handles the
				// custom view.
				super.onShowCustomView(view, callback);
			}
		}

		@Override
		public void onHideCustomView() {
			if (client != null) {
				client.onHideCustomView();
			}
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			// The returned boolean reports whether a new window was created. Without a client, the
			// base class supplies that answer.
			return client != null ? client.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
					: super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
		}

		@Override
		public void onCloseWindow(WebView window) {
			if (client != null) {
				client.onCloseWindow(window);
			}
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// The boolean tells WebView whether the dialog was handled. The answer comes from the
			// wrapped client, or from the base class when there is none. The same pattern applies
			// to the other Js callbacks below.
			return client != null ? client.onJsAlert(view, url, message, result)
					: super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			return client != null ? client.onJsConfirm(view, url, message, result)
					: super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			return client != null ? client.onJsPrompt(view, url, message, defaultValue, result)
					: super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
			return client != null ? client.onJsBeforeUnload(view, url, message, result)
					: super.onJsBeforeUnload(view, url, message, result);
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {
			if (client != null) {
				client.onGeolocationPermissionsHidePrompt();
			} else {
				super.onGeolocationPermissionsHidePrompt();
			}
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (client != null) {
				client.onGeolocationPermissionsShowPrompt(origin, callback);
			} else {
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}
		}

		@Override
		public void onPermissionRequest(PermissionRequest request) {
			if (client != null) {
				client.onPermissionRequest(request);
			} else {
				super.onPermissionRequest(request);
			}
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// The return value comes from the client when one is wrapped, or else from the base
			// implementation.
			return client != null ? client.onConsoleMessage(consoleMessage) : super.onConsoleMessage(consoleMessage);
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
				FileChooserParams fileChooserParams) {
			return client != null ? client.onShowFileChooser(webView, filePathCallback, fileChooserParams)
					: super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
		}

		@Override
		public void onPermissionRequestCanceled(PermissionRequest request) {
			if (client != null) {
				client.onPermissionRequestCanceled(request);
			} else {
				super.onPermissionRequestCanceled(request);
			}
		}

		@Override
		public Bitmap getDefaultVideoPoster() {
			// The poster bitmap comes from the client when present, or else from the base class.
			return client != null ? client.getDefaultVideoPoster() : super.getDefaultVideoPoster();
		}
	}
}
