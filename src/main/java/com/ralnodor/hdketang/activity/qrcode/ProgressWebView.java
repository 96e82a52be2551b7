/*
 * A WebView with a thin horizontal progress bar kept at the top-left of the visible area and
 * hidden once loading reaches 100. Load errors raise a toast, and tapped links open inside this
 * same view.
 */
package com.ralnodor.hdketang.activity.qrcode;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralnodor.hdketang.R;

public class ProgressWebView extends WebView {

	private ProgressBar progressBar;

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		// 3 px tall and full width, with AbsoluteLayout params so that x and y can move it later.
		progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 3, 0, 0));
		addView(progressBar);
		setWebViewClient(new UrlWebViewClient());
		setWebChromeClient(new ProgressChromeClient());
		getSettings().setBuiltInZoomControls(true);
		getSettings().setSupportZoom(true);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Child views scroll with the content, so setting the bar's position to the scroll offset
		// keeps it at the visible top edge.
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressBar
				.getLayoutParams();
		lp.x = l;
		lp.y = t;
		progressBar.setLayoutParams(lp);
		super.onScrollChanged(l, t, oldl, oldt);
	}

	public class ProgressChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// 100 hides the bar, and any lower value shows it again with the new progress.
			if (newProgress == 100) {
				progressBar.setVisibility(GONE);
			} else {
				if (progressBar.getVisibility() == GONE)
					progressBar.setVisibility(VISIBLE);
				progressBar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}
	}

	public class UrlWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			String info = getContext().getString(R.string.net_invalid);
			// ERROR_CONNECT shows net_invalid, and every other error code shows service_invalid.
			if (ERROR_CONNECT != errorCode) {
				info = getContext().getString(R.string.service_invalid);
			}
			Toast.makeText(getContext(), info, Toast.LENGTH_SHORT).show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the link here and returning true keeps navigation inside this view.
			view.loadUrl(url);
			return true;
		}
	}
}
