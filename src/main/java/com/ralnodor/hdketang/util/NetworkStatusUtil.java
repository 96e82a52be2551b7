/*
 * Reports connectivity from ConnectivityManager's per-type NetworkInfo, through one eagerly built
 * shared instance. Any exception while querying is logged and reported as not connected.
 */
package com.ralnodor.hdketang.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStatusUtil {
    private static NetworkStatusUtil instance = new NetworkStatusUtil();

    public static NetworkStatusUtil getInstance() {
        return instance;
    }

    public boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager localConnectivityManager =
                    ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo gprsInfo = localConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiInfo = localConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Only mobile and Wi-Fi are consulted. A type with no NetworkInfo counts as
            // disconnected, so a device reachable only through another transport reports false.
            if ((gprsInfo != null && gprsInfo.isConnected())
                    || (wifiInfo != null && wifiInfo.isConnected())) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    public boolean isWifiConnected(Context context) {
        try {
            NetworkInfo wifiInfo =
                    ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // There is no null check here. If the device has no Wi-Fi NetworkInfo, this throws,
            // and the catch below turns that into false.
            if (wifiInfo.isConnected()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
