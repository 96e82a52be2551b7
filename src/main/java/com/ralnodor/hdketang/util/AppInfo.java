/*
 * Reads this app's own package info from the PackageManager and returns its version code or name,
 * falling back to 0 or "" when the lookup throws.
 */
package com.ralnodor.hdketang.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 本应用的版本信息
 */
public class AppInfo {

    /**
     * Flags 0 asks for no extra package fields; only versionCode and versionName are used here.
     */
    private static PackageInfo packageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * versionCode; 0 when the package cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return packageInfo(context).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * versionName; "" when the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            String name = packageInfo(context).versionName;
            // versionName can be null in PackageInfo, so null is mapped to "" just as a failed
            // lookup is.
            return name == null ? "" : name;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 上报给推送服务器的版本号（versionName）
     */
    public static String getVersion(Context context) {
        return getVersionName(context);
    }
}
