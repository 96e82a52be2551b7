/*
 * Click span that scans its stored text for the first web address when tapped and opens it with an
 * ACTION_VIEW intent; its draw state only turns underlining off.
 */
package com.ralnodor.hdketang.widget;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 覆盖整段文字的点击区域：点击时打开文字中的第一个网址（没有网址则不做任何事）。
 * 文字保持原样，不加下划线和链接色。
 */
public class LinkClickSpan extends ClickableSpan {

	private static final Pattern URL_PATTERN = Pattern.compile(
			"((https?|ftp)://|www\\.)[\\w\\-]+(\\.[\\w\\-]+)+([\\w\\-.,@?^=%&:/~+#]*[\\w\\-@?^=%&/~+#])?",
			Pattern.CASE_INSENSITIVE);

	private final String content;

	public LinkClickSpan(String content) {
		this.content = content;
	}

	/** 文字中的第一个网址（补全 http://），没有时返回 null */
	private static String findUrl(String text) {
		if (text == null) {
			return null;
		}
		Matcher matcher = URL_PATTERN.matcher(text);
		if (!matcher.find()) {
			return null;
		}
		String url = matcher.group();
		if (url.toLowerCase().startsWith("www.")) {
			url = "http://" + url;
		}
		return url;
	}

	@Override
	public void onClick(View widget) {
		String url = findUrl(content);
		if (url == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets the activity start even when the widget's context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			widget.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setUnderlineText(false);
	}
}
