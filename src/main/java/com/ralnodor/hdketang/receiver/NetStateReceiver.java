package com.ralnodor.hdketang.receiver;

import android.content.BroadcastReceiver;

/**
 * 网络状态变化监听（CONNECTIVITY_ACTION）；页面以匿名子类实现 onReceive
 */
public abstract class NetStateReceiver extends BroadcastReceiver {
}
