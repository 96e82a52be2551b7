package com.valrivel.register.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Rows and grid cells of the registration lists, built in code: one line of text that shows
 * whether it is the chosen one.
 */
final class Rows {
	private static final int TEXT = Color.parseColor("#333333");
	private static final int TEXT_CHECKED = Color.parseColor("#1E90FF");
	private static final int BACKGROUND_CHECKED = Color.parseColor("#E6F2FF");

	private Rows() {
	}

	static int dp(Context context, float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				context.getResources().getDisplayMetrics());
	}

	/** A row of the given view, or a new one-line text row when there is none to reuse. */
	static TextView text(Context context, View convertView, boolean centered) {
		if (convertView instanceof TextView) {
			return (TextView) convertView;
		}
		TextView view = new TextView(context);
		int pad = dp(context, 12);
		view.setPadding(pad, pad, pad, pad);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		view.setGravity(centered ? Gravity.CENTER : Gravity.CENTER_VERTICAL | Gravity.LEFT);
		view.setTextColor(TEXT);
		return view;
	}

	static void setChecked(TextView view, boolean checked) {
		view.setTextColor(checked ? TEXT_CHECKED : TEXT);
		view.setBackgroundColor(checked ? BACKGROUND_CHECKED : Color.TRANSPARENT);
	}

	static String notNull(Object value) {
		return value == null ? "" : value.toString();
	}
}
