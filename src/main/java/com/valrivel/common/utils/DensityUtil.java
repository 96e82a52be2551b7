package com.valrivel.common.utils;

import android.content.Context;

/**
 * dp / px conversion with the screen density of the context.
 */
public class DensityUtil {

	private DensityUtil() {
	}

	/** dp to px, rounded to the nearest pixel. */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/** px to dp, rounded to the nearest dp. */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
}
