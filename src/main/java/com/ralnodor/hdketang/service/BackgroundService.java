/*
 * A short-lived service that, on each start command, goes into the foreground with a notification
 * id equal to the process id, leaves the foreground at once, stops itself, and asks not to be
 * restarted.
 */
package com.ralnodor.hdketang.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 配合 MsgPushService 的前台服务：以同一通知编号（进程号）进入前台后立即退出前台并结束，
 * 使 MsgPushService 保持前台优先级而不在通知栏留下空白通知（API 18 起）。
 */
public class BackgroundService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Exceptions from entering or leaving the foreground are caught, so stopSelf still
            // runs.
            startForeground(android.os.Process.myPid(), new Notification());
            stopForeground(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopSelf();
        return START_NOT_STICKY;
    }
}
