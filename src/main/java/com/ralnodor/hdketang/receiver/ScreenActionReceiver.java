/*
 * One shared receiver that handles screen-on and unlock broadcasts. For each one it logs the
 * action and asks PushMessageHandler to restart the push heartbeat if it has gone stale. register
 * and unregister are synchronized and keep a flag, so repeated calls do nothing and the single
 * instance is never registered twice.
 */
package com.ralnodor.hdketang.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralnodor.hdketang.service.socket.PushMessageHandler;
import com.ralnodor.hdketang.util.FileLogger;

/**
 * 亮屏/解锁监听：屏幕点亮或解锁时检查推送心跳，超过 5 分钟未收到则重新发送（休眠期间闹钟可能被推迟）
 */
public class ScreenActionReceiver extends BroadcastReceiver {
    /**
     * The instance is created eagerly, and the registered flag lives on it, so every caller shares
     * the same registration state.
     */
    private static final ScreenActionReceiver instance = new ScreenActionReceiver();
    private boolean registered = false;

    public static ScreenActionReceiver getInstance() {
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // SCREEN_OFF is in the filter but is ignored here.
        if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
            FileLogger.writeLog("screen action: " + action);
            PushMessageHandler.getInstance().restartHeartbeatIfStale(context);
        }
    }

    /**
     * Registers once; a second call without unregister does nothing.
     */
    public synchronized void register(Context context) {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // The screen broadcasts can only be received by a receiver registered at run time, so this
        // cannot be done from the manifest.
        context.registerReceiver(this, filter);
        registered = true;
    }

    public synchronized void unregister(Context context) {
        if (!registered) {
            return;
        }
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // The flag is cleared even when unregistering failed, so a later register call will
        // register again.
        registered = false;
    }
}
