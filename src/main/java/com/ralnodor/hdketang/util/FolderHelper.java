package com.ralnodor.hdketang.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * 授课文件传输的网络检查：手机与教学电脑须在同一 WiFi，或电脑连到手机开的热点
 */
public class FolderHelper {
    private final Context context;

    public FolderHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Whether the phone's WiFi hotspot is on. WifiManager.isWifiApEnabled is hidden API, read by
     * reflection; false when it cannot be read.
     */
    public boolean isWifiApEnabled() {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return false;
            }
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 热点已开启
     */
    public boolean isEnabled() {
        return isWifiApEnabled();
    }

    /**
     * WiFi 已连接或热点已开启，可与电脑通信
     */
    public boolean isAvailable() {
        return NetworkStatusUtil.getInstance().isWifiConnected(context) || isWifiApEnabled();
    }
}
