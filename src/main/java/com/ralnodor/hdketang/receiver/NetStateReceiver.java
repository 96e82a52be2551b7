package com.ralnodor.hdketang.receiver;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * 网络状态变化监听（CONNECTIVITY_ACTION）；页面以匿名子类实现 onReceive
 */
public abstract class NetStateReceiver extends BroadcastReceiver {

    /**
     * The filter this receiver is registered with.
     */
    public static IntentFilter createFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }
}
