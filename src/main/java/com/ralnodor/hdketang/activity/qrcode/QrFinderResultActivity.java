package com.ralnodor.hdketang.activity.qrcode;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;

/**
 * 信息内容显示代码
 */
public class QrFinderResultActivity extends BaseActivity {
	private ProgressWebView webView;
	/**
	 * Stays empty when the intent has no extras, so the page shows nothing.
	 */
	private String resultText = "";

	private int isHttpUrl(String url) {
		int ret = 0;
		if (url.startsWith("http://") || url.startsWith("https://"))
			return ret = 1;
		else
			return ret;
	}

	private void initViews() {
		ImageButton buttonLeft = (ImageButton) findViewById(R.id.image_btn_left);
		if (buttonLeft != null) {
			buttonLeft.setVisibility(View.VISIBLE);
			buttonLeft.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		((TextView) findViewById(R.id.title)).setText(R.string.scan_result);
		webView = (ProgressWebView) findViewById(R.id.scan_result_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				if (url != null && url.startsWith("http://")) {
					webView.loadDataWithBaseURL(null, TextUtils.htmlEncode(url),
							"text/html", "utf-8", null);
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
				}
			}
		});
		if (isHttpUrl(resultText) == 1) {
			webView.loadUrl(resultText);
		} else {
			// Escaping makes markup such as "<b>" appear literally instead of being rendered.
			webView.loadDataWithBaseURL(null, TextUtils.htmlEncode(resultText),
					"text/html", "utf-8", null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_zbar_finder_result);
		if (getIntent().getExtras() != null)
			resultText = getIntent().getExtras().getString("result");
		initViews();
	}
}
