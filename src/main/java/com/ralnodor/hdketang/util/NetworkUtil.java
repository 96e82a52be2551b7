/*
 * Reports whether the running Android version is at least a given API level by comparing
 * Build.VERSION.SDK_INT with the platform's version codes.
 */
package com.ralnodor.hdketang.util;

import android.os.Build;

/**
 * 系统版本判断
 */
public class NetworkUtil {

    /** Android 2.2 (API 8) 及以上 */
    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /** Android 2.3 (API 9) 及以上 */
    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /** Android 3.0 (API 11) 及以上 */
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * 无线设置页可用公开的 Settings.ACTION_WIRELESS_SETTINGS 打开的系统（Android 3.0 起）；更老的系统需按组件名打开
     */
    public static boolean isNewSystem() {
        // Strictly above GINGERBREAD_MR1 (API 10), so API 11 and up, the same range as
        // hasHoneycomb.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1;
    }
}
