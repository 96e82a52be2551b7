/*
 * Converts dp to pixels through the shared DensityUtil and reads the screen width in pixels from
 * the display metrics of the context's resources.
 */
package com.ralnodor.hdketang.util;

import android.content.Context;
import android.util.DisplayMetrics;

import com.valrivel.common.utils.DensityUtil;

/**
 * 尺寸换算
 */
public class DensityUtil2 {

    /**
     * dp 转 px（四舍五入）
     */
    public static int dip2px(Context context, float dpValue) {
        return DensityUtil.dip2px(context, dpValue);
    }

    public static int dipToPx(Context context, float dpValue) {
        return dip2px(context, dpValue);
    }

    /**
     * 屏幕宽度（px）
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // widthPixels follows the current orientation, so the value changes when the screen
        // rotates.
        return metrics.widthPixels;
    }
}
