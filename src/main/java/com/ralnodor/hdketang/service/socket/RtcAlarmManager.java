/*
 * Arms and cancels a one-shot wakeup alarm aimed at a MsgPushService receiver, and mirrors its
 * state in HeartbeatManager's rtcAnswering flag. HeartbeatManager.sendHeartbeat calls
 * startRtcAlarm before each ping, and cancelRtcAlarm removes the pending alarm and marks the
 * answer as received. Both methods build the PendingIntent from the same receiver with request
 * code 3, so the cancel matches what start scheduled.
 */
package com.ralnodor.hdketang.service.socket;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ralnodor.hdketang.service.MsgPushService;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.FileLogger;

import java.util.Date;

public class RtcAlarmManager {

    private static RtcAlarmManager instance;

    private RtcAlarmManager() {
    }

    public static RtcAlarmManager getInstance() {
        try {
            if (null == instance) {
                instance = new RtcAlarmManager();
            }
        } catch (Exception e) {
        }
        return instance;
    }

    /**
     * 取消应答检测alarm
     *
     * @param context c
     */
    public void cancelRtcAlarm(Context context) {
        try {
            // The flag is set before the cancel, so it reads true even if the cancel below throws.
            HeartbeatManager.getInstance().setRtcAnswering(true);
            Intent intent = new Intent(context, MsgPushService.JianCeFuWuQiYingDaRTCReceiver.class);
            // Uses the same receiver and request code 3 as startRtcAlarm, so AlarmManager.cancel
            // finds that alarm.
            PendingIntent operation = PendingIntent.getBroadcast(context, 3, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(operation);
            FileLogger.writeLog("CancleYingDaRTC" + DateUtil2.format(new Date(), "MM-dd HH:mm:ss"));
        } catch (Exception ignored) {
            // On failure only a timestamped line is logged; rtcAnswering has already been set to
            // true.
            FileLogger.writeLog("CancleYingDaRTC 异常:" + DateUtil2.format(new Date(), "MM-dd HH:mm:ss"));
        }
    }

    /**
     * 启动应答检测alarm，延时后触发
     *
     * @param context     c
     * @param delayMillis 毫秒
     */
    public void startRtcAlarm(Context context, int delayMillis) {
        try {
            // Cleared first, so isRtcAnswering reports false until cancelRtcAlarm runs.
            HeartbeatManager.getInstance().setRtcAnswering(false);
            Intent intent = new Intent(context, MsgPushService.JianCeFuWuQiYingDaRTCReceiver.class);
            PendingIntent operation = PendingIntent.getBroadcast(context, 3, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Example: a delayMillis of 10000 schedules the alarm 10 s after now on the elapsed
            // clock; plain set may be deferred by the system from KitKat on.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, operation);
            FileLogger.writeLog("调用应答RTC");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
