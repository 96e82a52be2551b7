/*
 * Sends socket heartbeats for the current user and schedules them with the alarm service.
 * startHeartbeat registers a repeating wakeup alarm aimed at a MsgPushService receiver that first
 * fires five minutes later, and cancelHeartbeat removes it by rebuilding a matching PendingIntent.
 * sendHeartbeat arms a 10-second one-shot alarm through RtcAlarmManager before it sends a ping,
 * while replyServerPing answers a server ping with an ack and arms nothing. The rtcAnswering flag
 * is shared with RtcAlarmManager, which clears it when arming that alarm and sets it when
 * cancelling it.
 */
package com.ralnodor.hdketang.service.socket;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.ralnodor.hdketang.service.MsgPushService;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.FileLogger;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;

import java.util.Date;

import org.json.JSONObject;

/**
 * 心跳包管理 single instance per process
 *
 */
public class HeartbeatManager {

    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static HeartbeatManager instance;
    /**
     * False after RtcAlarmManager.startRtcAlarm and true after cancelRtcAlarm; callers read it
     * through isRtcAnswering.
     */
    private boolean rtcAnswering = false;

    private HeartbeatManager() {}

    public static HeartbeatManager getInstance() {
        try {
            if (instance == null) {
                instance = new HeartbeatManager();
            }
        } catch (Exception ignored) {}
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void scheduleExactAlarm(AlarmManager am, long triggerAtMillis, PendingIntent operation) {
        // Before KitKat, set already fires at the exact time; from KitKat on the system may defer
        // set, so setExact is needed to keep the trigger time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, operation);
        } else {
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, operation);
        }
    }

    /**
     * 发送心跳包
     */
    public void sendHeartbeat(Context context) {
        try {
            // Armed before the send, so the 10,000 ms (1000 * 10) check still fires when the
            // socket is null or the send throws, unless cancelRtcAlarm runs first.
            RtcAlarmManager.getInstance().startRtcAlarm(context, 1000 * 10);
            if (null != SocketConnectManager.getInstance().getSocketClient()) {
                Logger.logInfo("开始发送心跳  ping ");
                JSONObject send = new JSONObject();
                send.put("type", "ping");
                // If getCurrentUser returns null, the NullPointerException falls into the catch
                // below and no ping is sent.
                send.put("value", UserDbUtil.getCurrentUser(context).getUserId());
                SocketConnectManager.getInstance().getSocketClient().send(send.toString());
                FileLogger.writeLog("发心跳");
            } else {
                FileLogger.writeLog("开始发心跳 socketClient is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.writeLog("开始发心跳抛出异常");
        }
    }

    /**
     * 心跳重置：5分钟后第一次发送，之后按间隔重复
     *
     * @param context          context
     * @param timeIntervalMill 重复间隔（毫秒）
     */
    public void startHeartbeat(Context context, int timeIntervalMill) {
        try {
            Intent intent = new Intent(context, MsgPushService.XinTiaoRTCReceiver.class);
            // The receiver intent plus request code 2 identify this PendingIntent, and
            // AlarmManager replaces an alarm with an equal PendingIntent, so repeated calls reset
            // the schedule instead of stacking alarms.
            PendingIntent operation = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // 1000 * 60 * 5 = 300,000 ms, measured on the elapsed-since-boot clock so wall-clock
            // changes do not move it; the WAKEUP type wakes the device when it fires.
            long triggerTime = SystemClock.elapsedRealtime() + 1000 * 60 * 5;
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, timeIntervalMill, operation);
            FileLogger.writeLog("心跳重置");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRtcAnswering(boolean answering) {
        this.rtcAnswering = answering;
    }

    /**
     * Same message shape as sendHeartbeat but with type ack_server_ping, and it does not arm the
     * answer-check alarm.
     */
    public void replyServerPing(Context context) {
        try {
            if (null != SocketConnectManager.getInstance().getSocketClient()) {
                JSONObject send = new JSONObject();
                send.put("type", "ack_server_ping");
                send.put("value", UserDbUtil.getCurrentUser(context).getUserId());
                SocketConnectManager.getInstance().getSocketClient().send(send.toString());
                FileLogger.writeLog("回复服务器连接正常");
            } else {
                FileLogger.writeLog("回复服务器连接时 socketClient is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.writeLog("回复服务器连接时抛出异常");
        }
    }

    public boolean isRtcAnswering() {
        return rtcAnswering;
    }

    /**
     * 取消心跳
     *
     * @param context context
     */
    public void cancelHeartbeat(Context context) {
        try {
            Intent intent = new Intent(context, MsgPushService.XinTiaoRTCReceiver.class);
            // Must use the same receiver class and request code 2 as startHeartbeat, or cancel
            // matches nothing and the repeating alarm keeps firing.
            PendingIntent operation = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(operation);
            FileLogger.writeLog("CancleXinTiaoRTC" + DateUtil2.format(new Date(), "MM-dd HH:mm:ss"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
