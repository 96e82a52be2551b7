/*
 * Manages the websocket connection's life: it builds the connection on its own thread, closes the
 * old one, and drives reconnection through a repeating AlarmManager broadcast to
 * MsgPushService.JianLiLianJieRTCReceiver. The singleton holds the current client, the create and
 * close threads, and a retry count that getReconnectInterval turns into a 5 s, 10 s or 5 min
 * period. Each finished connect attempt raises the count, and result-code or network handling
 * resets it. restartConnection closes the current socket on a background thread and then calls
 * startConnectThread, which refuses overlapping attempts by a stored start time.
 * createSocketConnect then arms the reconnect alarm and blocks on connect.
 */
package com.ralnodor.hdketang.service.socket;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.service.ListenterClient;
import com.ralnodor.hdketang.service.MsgPushService;
import com.ralnodor.hdketang.service.WorkIntentService;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.AppInfo;
import com.ralnodor.hdketang.util.DeviceUtil;
import com.ralnodor.hdketang.util.FileLogger;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.NetworkStatusUtil;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserDbUtil;

import java.net.URI;
import java.util.Date;

import org.java_websocket.drafts.Draft_17;
import org.json.JSONObject;

public class SocketConnectManager {

    /**
     * Created eagerly at class load, so getInstance needs no null check.
     */
    private static SocketConnectManager instance = new SocketConnectManager();
    /**
     * Last status text, overwritten at each step of onNetworkBroadcast and used only for logging.
     */
    private String statusMessage;
    /**
     * Thread running restartConnection's close-then-connect sequence; interruptCloseThread clears
     * it before a new one is made.
     */
    private Thread closeThread;
    /**
     * Current connect thread. It is cleared by that thread itself in createSocketConnect's
     * finally, or by startConnectThread once an attempt is older than 15 seconds.
     */
    private Thread createThread;
    /**
     * Most recently created client; closeSocket and PushMessageHandler act on whatever it holds.
     */
    private ListenterClient socketClient;

    private SocketConnectManager() {
    }

    public static SocketConnectManager getInstance() {
        return instance;
    }

    /**
     * Feeds getReconnectInterval; starts at 0, the five-second band.
     */
    private int retryCount = 0;


    /**
     * Interrupts and forgets the previous close thread, so closeThread only ever refers to the
     * newest restartConnection sequence.
     */
    private void interruptCloseThread() {
        try {
            if (getCloseThread() != null) {
                try {
                    getCloseThread().interrupt();
                    setCloseThread(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        } catch (Exception e) {
        }
    }

    /**
     * Runs on createThread and closes the previous client on a separate thread first. Without
     * network it sets the count to 21 and schedules the five-minute alarm. With network it cancels
     * the heartbeat and RTC alarm, arms the reconnect alarm at the current interval, builds the
     * URL and blocks in connectBlocking. The repeating alarm is armed before connecting, so it
     * keeps firing at that interval until cancelReconnectAlarm or a later scheduleReconnect
     * changes it.
     */
    private void createSocketConnect(Context context) {
        try {

            closeOldSocket(socketClient);
            if (!NetworkStatusUtil.getInstance().isNetworkConnected(context)) {
                getInstance().setRetryCount(21);
                scheduleReconnect(context, getInstance().getReconnectInterval());
                FileLogger.writeLog("createSocketConnect线程id:" + getCreateThread().getId() + " " +
                        "第" + 1 + "次连接,无网络退出for循环");
            } else {
                FileLogger.writeLog(" createSocketConnect线程id:" + getCreateThread().getId() + " " +
                        "第" + 1 + "次连接");
                int reconnectInterval = getInstance().getReconnectInterval();
                HeartbeatManager.getInstance().cancelHeartbeat(context);
                RtcAlarmManager.getInstance().cancelRtcAlarm(context);
                scheduleReconnect(context, reconnectInterval);
                // create a connection to server
                String originalHost = UserDbUtil.getCurrentUser(context).getDomain().getLp_url();
                // ":80" only for a host without a port of its own
                String schemeHost = originalHost + (originalHost.matches(".*:\\d+") ? "" : ":80") + "/notification/listenWebSocket";
                Logger.logInfo("url:" + schemeHost);
                socketClient = new ListenterClient(new URI(schemeHost), new Draft_17(), 3000);
                FileLogger.writeLog("创建新连接，socket对象是:" + socketClient);
                socketClient.setContext(context);
                socketClient.setStopReconnect(true);
                setSocketClient(socketClient);
                FileLogger.writeLog("建连接执行connectBloacking");
                socketClient.connectBlocking();
                FileLogger.writeLog("当前建连接函数执行结束");

            }

        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.writeLog("建连接函数发生异常：");
            Logger.logInfo("创建socket连接失败");
            return;
        } finally {
            try {
                FileLogger.writeLog("建线程执行结束，设置建连接线程为null");
                // Clears createThread only if it still points at this thread, because
                // startConnectThread may already have replaced it after the 15-second timeout. The
                // lock is the manager itself, the same one startConnectThread holds.
                synchronized (this) {
                    if (getCreateThread() == Thread.currentThread()) {
                        setCreateThread(null);
                    }
                }
                // Counts every attempt, including failed ones and the early return from the catch,
                // so retries climb the bands: from 1, nine attempts reach 10 and move the interval
                // from 5 s to 10 s.
                getInstance().setRetryCount(getInstance().getRetryCount() + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void stop(Context context) {

    }

    /**
     * Arms an ELAPSED_REALTIME_WAKEUP alarm that first fires interval ms from now and then repeats
     * every interval ms. Each call builds the same PendingIntent (request code 1, same receiver,
     * FLAG_UPDATE_CURRENT), so it replaces the earlier schedule instead of adding another.
     * cancelReconnectAlarm builds the identical intent to cancel it.
     */
    public void scheduleReconnect(Context context, int interval) {
        try {
            Logger.logInfo("设置定时器时间间隔:" + interval);
            AlarmManager alarmManager;
            Intent intent = new Intent(context, MsgPushService.JianLiLianJieRTCReceiver.class); // 创建Intent对象
            PendingIntent pi = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
                    interval, pi);
            FileLogger.writeLog("设置建连接RTC定时器:" + interval + " " + alarmManager);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Closes on a new thread so the caller never waits on the socket. The client is marked to stop
     * reconnecting before it is closed with code 1111.
     */
    public void closeOldSocket(final ListenterClient oldClient) {
        try {
            Thread t = new Thread() {
                @Override
                public void run() {
                    if (oldClient != null) {
                        oldClient.setStopReconnect(true);
                        oldClient.closeConnection(1111, "客户端创建连接前，主动关闭上个本地socket对象");
                    } else {
                        FileLogger.writeLog("socketClient is null 不强制关闭上个本地socket：");
                    }
                }
            };
            t.start();

        } catch (Exception e) {
            FileLogger.writeLog("关闭上个本地socket 发生异常  socketClient:" + oldClient);
        }
    }

    public void setCloseThread(Thread closeThread) {
        this.closeThread = closeThread;
    }

    /**
     * Only interrupts the thread; the createThread field is left in place for that thread's
     * finally block to clear.
     */
    public void interruptCreateThread() {
        if (getCreateThread() != null) {

            try {
                FileLogger.writeLog("createSocketConnect 开始杀当前线程:" + getCreateThread().getId());
                getCreateThread().interrupt();
            } catch (Exception e) {
                FileLogger.writeLog("createSocketConnect 杀死当前线程出错" + getCreateThread().getId());
            }
        }
    }

    /**
     * With no user logged in, it only cancels alarms through checkAccount. With network and an
     * open socket it does nothing. With network and no open socket, a broadcast within 20 s of the
     * last one handled is ignored, and otherwise it schedules a five-second reconnect and starts
     * the work service. With no network it cancels the heartbeat and moves to five-minute retries.
     */
    public void onNetworkBroadcast(Context context) {
        try {
            User currentUser = UserDbUtil.getCurrentUser(context);
            if (currentUser == null) {
                PushMessageHandler.getInstance().checkAccount(context);
            } else {
                if (NetworkStatusUtil.getInstance().isNetworkConnected(context)) {

                    statusMessage = "网络广播：网络可用";
                    FileLogger.writeLog(statusMessage);
                    Logger.logDebug(statusMessage);
                    if (SocketConnectManager.getInstance().getSocketClient() != null && SocketConnectManager
                            .getInstance().getSocketClient().isOpen()) {
                        statusMessage = "网络广播：监测websocket已经连接，不再处理";
                        FileLogger.writeLog(statusMessage);
                        Logger.logDebug(statusMessage);
                    } else {

                        long l = PrefUtil.getLong(context, "last_netbroad_time", 0l);
                        long l1 = System.currentTimeMillis() - l;
                        if (l1 < 20 * 1000) {
                            statusMessage = "收到网络广播时间间隔小于20秒，直接返回";
                            FileLogger.writeLog(statusMessage);
                        } else {
                            PrefUtil.putLong(context, "last_netbroad_time", System.currentTimeMillis());
                            statusMessage = "网络广播：监测websocket连接断开";
                            FileLogger.writeLog(statusMessage);

                            // Count 1 falls in the first band, so errorReconnect schedules the
                            // alarm at 5 s rather than connecting on this thread.
                            getInstance().setRetryCount(1);
                            SocketConnectManager.getInstance().errorReconnect(context);
                            FileLogger.writeLog("网络广播直接建立连接:" + DateUtil2.formatDate(new Date(), "MM-dd HH:mm:ss"));
                            getInstance().startWorkService(context);
                        }
                    }
                } else {
                    statusMessage = "网络广播：无网络可用，取消心跳，设置最大建立连接间隔";
                    FileLogger.writeLog(statusMessage);
                    // Stores a time 20010 ms in the past so the next broadcast passes the
                    // 20-second gate at once. Example: written at T as T-20010, a broadcast at
                    // T+1000 sees 21010 ms, which is not below 20000, so it proceeds.
                    PrefUtil.putLong(context, "last_netbroad_time", System.currentTimeMillis() -
                            20 * 1000 - 10);
                    HeartbeatManager.getInstance().cancelHeartbeat(context);
                    getInstance().setRetryCount(21);
                    getInstance().scheduleReconnect(context, 5 * 60 * 1000);
                }
            }

        } catch (Exception exception) {
            exception.printStackTrace();
            statusMessage = "网络广播：监测连接出错，原因：" + exception.getMessage();
            FileLogger.writeLog(statusMessage);
            Logger.logDebug(statusMessage);
        }
    }

    public void setSocketClient(ListenterClient socketClient) {
        this.socketClient = socketClient;
    }

    public void setCreateThread(Thread createThread) {
        this.createThread = createThread;
    }

    /**
     * Bands: a count below 10 gives 5000 ms, 10 to 19 gives 10000 ms, and 20 or more gives 300000
     * ms; a negative count falls in the first band. Example: 21 gives 300000.
     */
    public int getReconnectInterval() {
        int reconnectInterval = 10000;
        try {
            if (retryCount < 10) {
                reconnectInterval = 5 * 1000;
            } else if (retryCount < 20) {
                reconnectInterval = 10 * 1000;
            } else {
                reconnectInterval = 5 * 60 * 1000;
            }
            return reconnectInterval;
        } catch (Exception e) {
            return reconnectInterval;

        }
    }

    /**
     * Hands WorkIntentService an intent carrying type 1 through its runService helper; failures
     * are only printed.
     */
    public void startWorkService(Context context) {

        try {
            Intent intent = new Intent(context, WorkIntentService.class);
            Bundle bundle = new Bundle();
            bundle.putInt("type", 1);
            intent.putExtras(bundle);
            WorkIntentService.runService(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Stamps the heartbeat time first so restartHeartbeatIfStale does not fire while a connect is
     * in progress. If a create thread exists and started under 15 s ago, according to the stored
     * lastThreadTime, it returns; otherwise it interrupts that thread and replaces it. Example: a
     * thread started 10 s ago is kept, and one started 20 s ago is replaced.
     */
    public synchronized void startConnectThread(final Context context) {
        PushMessageHandler.getInstance().setLastHeartbeatTime(System.currentTimeMillis());
        if (getCreateThread() != null) {
            long lastThreadTime = PrefUtil.getLongValue(context, "lastThreadTime");
            long currThreadTime = System.currentTimeMillis() - lastThreadTime;
            FileLogger.writeLog("线程不为空，检测建立连接线程存活时间:" + currThreadTime);
            if (currThreadTime < 15 * 1000) {
                FileLogger.writeLog("createSocketConnect时线程不为空，直接返回  " + "线程id:" + getCreateThread().getId());
                return;
            } else {
                try {
                    FileLogger.writeLog("线程连接超时，开始杀死上个连接的线程");
                    getCreateThread().interrupt();
                    setCreateThread(null);
                } catch (Exception e) {
                    FileLogger.writeLog("杀死上次线程异常");
                }

            }

        } else {
            FileLogger.writeLog("getCreateConnectThread is null");
        }
        FileLogger.writeLog("createConnectThread begin");
        createThread = new Thread() {
            public void run() {
                createSocketConnect(context);
            }
        };
        // Stored before start so the next call's 15-second check measures from this attempt.
        PrefUtil.putLong(context, "lastThreadTime", System.currentTimeMillis());
        createThread.start();
        FileLogger.writeLog("createConnectThread end");
    }

    public ListenterClient getSocketClient() {
        return socketClient;
    }

    /**
     * Builds the login frame: type "login" plus a value object with the registered name, device
     * id, device_type "2" and app version. It returns an empty string when there is no current
     * user or when building fails.
     */
    public String buildLoginMessage(Context context) {
        String msg = "";
        try {
            User user = UserDbUtil.getCurrentUser(context);
            if (user != null) {
                String imei = DeviceUtil.getDeviceId(context);

                String usl_name = user.getRegisterName();

                JSONObject msgObject = new JSONObject();
                msgObject.put("type", "login");
                JSONObject value = new JSONObject();
                value.put("user_name", usl_name);
                value.put("device_identifier", imei);
                value.put("device_type", "2");
                value.put("version", AppInfo.getVersion(context));
                msgObject.put("value", value);

                msg = msgObject.toString();
                FileLogger.writeLog("长连接发送的认证信息:" + msg);
                FileLogger.writeLog("长连接发送的认证信息 用户参数:userid：" + user.getUserId());
            } else {
                FileLogger.writeLog("长连接发送的认证信息 用户参数:user is nulll");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    public Thread getCloseThread() {
        return closeThread;
    }

    /**
     * Rebuilds exactly the PendingIntent used by scheduleReconnect, which the alarm service needs
     * in order to match and remove that repeating alarm.
     */
    public void cancelReconnectAlarm(Context context) {
        try {
            Intent intent = new Intent(context, MsgPushService.JianLiLianJieRTCReceiver.class); // 创建Intent对象
            PendingIntent pi = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pi);
            FileLogger.writeLog("CancleJianLiLianJieRTC AlarmManager：" + alarmManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Thread getCreateThread() {
        return createThread;
    }


    /**
     * With a user logged in, it stops the RTC alarm and heartbeat and schedules a reconnect at the
     * interval for the current count; without one it stops MsgPushService.
     */
    public void errorReconnect(final Context context) {

        try {
            FileLogger.writeLog("errorReConnect函数:");
            if (UserDbUtil.getCurrentUser(context) != null) {
                RtcAlarmManager.getInstance().cancelRtcAlarm(context);
                HeartbeatManager.getInstance().cancelHeartbeat(context);
                getInstance().scheduleReconnect(context, getInstance().getReconnectInterval());
            } else {
                FileLogger.writeLog("用户已经登出，停止所有服务");
                context.stopService(new Intent(context, MsgPushService.class));
            }
        } catch (Exception e) {
            FileLogger.writeLog("errorReconnect发生异常");
            e.printStackTrace();
        }

    }


    /**
     * Closes and waits for the close only when the network is connected; without network it just
     * logs. Either way the field keeps the old client object.
     */
    public void closeSocket(Context context) {
        try {
            FileLogger.writeLog("开始关闭上个socket,socket对象是:" + socketClient);
            if (socketClient != null) {
                FileLogger.writeLog("关闭上个socket begin:" + socketClient);
                if (NetworkStatusUtil.getInstance().isNetworkConnected(context)) {
                    socketClient.setStopReconnect(true);
                    socketClient.closeBlocking();
                }
                FileLogger.writeLog("关闭上个socket end:" + socketClient);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Interrupts any earlier close sequence, then, on a new thread, closes the current socket and
     * starts a new connect thread. The blocking close happens off the caller's thread, and the
     * connect starts only after the close returns.
     */
    public void restartConnection(final Context context) {

        try {
            interruptCloseThread();

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    closeSocket(context);
                    getInstance().startConnectThread(context);
                }
            };

            closeThread = new Thread(r);
            closeThread.start();

        } catch (Exception e) {
            System.out.println("===============创建连接失败");
            e.printStackTrace();
        }


    }


}
