/*
 * Handles decoded push messages and housekeeping for the push service. Incoming JSON objects are
 * handed to the shared thread pool by dispatchAsync or handleCodesAsync. There, dispatchMessage
 * picks a handler by the "type" field, and handleResultCodes reacts to server result codes by
 * forcing a re-login or scheduling a delayed reconnect. The single lazily created instance holds
 * the last heartbeat timestamp. SocketConnectManager resets that timestamp whenever it starts a
 * connect thread, and restartHeartbeatIfStale reads it to decide whether heartbeats must be
 * restarted. The remaining helpers start or stop MsgPushService and show the logout dialog.
 */
package com.ralnodor.hdketang.service.socket;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralnodor.hdketang.activity.PopDialog;
import com.ralnodor.hdketang.contact.FriendSyncTask;
import com.ralnodor.hdketang.sync.NotificationHandler;
import com.ralnodor.hdketang.contact.LbsMessageHandler;
import com.ralnodor.hdketang.database.GroupDao;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.service.MsgPushService;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.ThreadPoolUtil;
import com.ralnodor.hdketang.util.FileLogger;
import com.ralnodor.hdketang.util.UserDbUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageHandler {

    /**
     * Created on the first getInstance call and then shared by every caller, including
     * SocketConnectManager.
     */
    private static PushMessageHandler instance;
    /**
     * Wall-clock milliseconds of the last heartbeat reset. It starts at construction time, so a
     * fresh instance is not seen as stale for five minutes.
     */
    private long lastHeartbeatTime = System.currentTimeMillis();

    private PushMessageHandler() {
    }

    public static PushMessageHandler getInstance() {
        try {
            if (instance == null) {
                instance = new PushMessageHandler();
            }
        } catch (Exception e) {
        }
        return instance;
    }

    private boolean resolveFlag(Context context, boolean allsuccess, JSONObject message) {

        return allsuccess;
    }

    /**
     * Broadcasts the "showtabtip" action with a fixed info tag and the caller's text; a failure to
     * send is only printed.
     */
    private void sendTipBroadcast(Context context, String msgString) {
        try {
            Intent updateintent = new Intent("showtabtip");
            updateintent.putExtra("info", "dinggou_tongzhi_tip");
            updateintent.putExtra("msg", msgString);
            context.sendBroadcast(updateintent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void checkNotification(Context context, JSONObject message) {

        try {
            JSONObject notification = message.getJSONObject("notification");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isValidMessage(Context context, JSONObject message) {
        return true;
    }

    /**
     * Parses "value" as a JSON array string and runs a FriendSyncTask with "202" for each
     * group_id. allsuccess is overwritten on each pass, so the broadcast and the return value
     * follow only the last task: with three entries where only the last succeeds, the result is
     * true. An empty array returns false and sends nothing.
     */
    private boolean handleGroupMessages(Context context, JSONObject message) throws JSONException {
        boolean allsuccess = false;
        String arrString = message.getString("value");
        JSONArray jsonarray = new JSONArray(arrString);

        for (int i = 0; i < jsonarray.length(); i++) {
            JSONObject addobj = jsonarray.getJSONObject(i);
            String group_id = addobj.getString("group_id");
            if (group_id != null) {
                System.out.println("group_id--->" + group_id);
                FriendSyncTask syncTask = new FriendSyncTask("202", group_id, context);
                allsuccess = syncTask.execute(context);
            }
        }
        if (allsuccess) {
            context.sendBroadcast(new Intent("broadcastgroupnotify"));
        }
        return allsuccess;
    }

    /**
     * Renames each listed group through GroupDao, then sends the chat-list refresh with state
     * haveMessage whenever the array is non-empty. The flag reflects only the last entry's update,
     * and an empty array counts as success with no broadcast.
     */
    private boolean handleGroupChats(Context context, JSONObject message) throws JSONException {
        boolean allsuccess;
        String arrString = message.getString("value");
        JSONArray jsonarray = new JSONArray(arrString);
        if (jsonarray.length() > 0) {
            allsuccess = false;
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject addobj = jsonarray.getJSONObject(i);
                String group_id = addobj.getString("group_id");
                String group_name = addobj.getString("group_name");
                if (group_id != null) {
                    GroupDao model = new GroupDao();
                    allsuccess = model.updateGroupName(context, group_id, group_name);
                } else {
                    allsuccess = true;
                }
            }
            context.sendBroadcast(new Intent("com.meijiale.macyandlarry.activity.CHATLIST").putExtra("state", "haveMessage"));
        } else {
            allsuccess = true;
        }
        return allsuccess;
    }

    /**
     * Routes by "type": only "lbs" goes to LbsMessageHandler, and every other type, named or not,
     * goes to NotificationHandler. A missing type or any handler exception is caught and logged
     * here, so one bad message does not break the pool thread.
     */
    private void dispatchMessage(Context context, JSONObject jo) {
        try {

            String msgtype = jo.getString("type");

            if (msgtype.equals("pat_notify")) {
                new NotificationHandler(context, jo).handle();
            } else if (msgtype.equals("notify_msg")) {
                new NotificationHandler(context, jo).handle();
            } else if (msgtype.equals("lbs")) {
                // A missing "channel" key throws here, so the LBS handler is skipped and the outer
                // catch logs the error.
                String channel = jo.getString("channel");
                Log.d("lbs", "channel: " + channel);
                LbsMessageHandler lbsHandler = new LbsMessageHandler();
                lbsHandler.handleChannel(context, jo);

            } else {
                new NotificationHandler(context, jo).handle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("WebSocket解析消息出错：" + e.getMessage());
        }

    }

    /**
     * Walks the "value" array and passes only entries that carry a "notification" key to
     * checkNotification. A failure on one entry is logged and the loop continues, while a failure
     * parsing the array itself is swallowed without a log.
     */
    private void processNotifications(Context context, JSONObject jsonObject) {
        try {
            String arrString = jsonObject.getString("value");
            JSONArray jsonarray = new JSONArray(arrString);
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject obj = jsonarray.getJSONObject(i);
                if (obj != null) {
                    try {
                        if (obj.has("notification")) {
                            checkNotification(context, obj);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logDebug("处理数据，未知异常");
                    }

                } else {
                    Logger.logDebug("连接服务器失败2");
                }
            }
        } catch (Exception e) {
        }
    }

    public void setLastHeartbeatTime(long lastHeartbeatTime) {
        this.lastHeartbeatTime = lastHeartbeatTime;
    }

    /**
     * Cancels both the RTC alarm and the heartbeat so no further keep-alive work stays scheduled;
     * SocketConnectManager.onNetworkBroadcast calls this when no user is logged in.
     */
    public void checkAccount(Context context) {
        try {
            FileLogger.writeLog("检测账户信息");
            RtcAlarmManager.getInstance().cancelRtcAlarm(context);
            HeartbeatManager.getInstance().cancelHeartbeat(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets stop-reconnect on the current client before anything else. It then starts PopDialog
     * with FLAG_ACTIVITY_NEW_TASK, which a non-activity context needs in order to start an
     * activity, and stops MsgPushService. The two steps sit in separate try blocks, so a missing
     * socket client still lets the dialog appear.
     */
    public void showPopDialog(final Context context, String tip) {
        try {
            SocketConnectManager.getInstance().getSocketClient().setStopReconnect(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Intent intent = new Intent(context, PopDialog.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("tip", tip);
            context.startActivity(intent);
            context.stopService(new Intent(context, MsgPushService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves dispatchMessage onto the shared thread pool so the caller's thread is not held while
     * handlers run.
     */
    public void dispatchAsync(final Context context, final JSONObject jo) {
        try {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    dispatchMessage(context, jo);
                }
            };

            ThreadPoolUtil.getInstance().execute(r);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getLastHeartbeatTime() {
        return lastHeartbeatTime;
    }

    /**
     * If more than 300000 ms (five minutes) have passed since the last reset, it stamps the time
     * first, then restarts the heartbeat at a five-minute period and sends one heartbeat at once.
     * Stamping first, under this method's lock, makes repeat calls in the next five minutes do
     * nothing. Example: a reset at t and a call at t+301000 restart the heartbeat, while a call at
     * t+200000 does not.
     */
    public synchronized void restartHeartbeatIfStale(Context context) {
        try {
            if (System.currentTimeMillis() - PushMessageHandler.getInstance().getLastHeartbeatTime
                    () > 300000) {
                PushMessageHandler.getInstance().setLastHeartbeatTime(System.currentTimeMillis());
                FileLogger.writeLog("startMsgPushService检测RTC失效时间超过5分钟，重新发送心跳");
                HeartbeatManager.getInstance().startHeartbeat(context, 5 * 60 * 1000);
                HeartbeatManager.getInstance().sendHeartbeat(context);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Starts MsgPushService only when a current user exists in the user database; otherwise
     * nothing happens.
     */
    public void restartServiceIfLoggedIn(Context context, String caller) {
        try {
            User user = UserDbUtil.getCurrentUser(context);
            if (user != null) {
                FileLogger.writeLog("前台：[" + caller + "]调用startServcie方法 ");
                context.startService(new Intent(context, MsgPushService.getInstance().getClass()));
                Log.e("", "MsgPushService不存在，--》启动");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same hand-off as dispatchAsync, but without a try block, so an exception from the pool's
     * execute reaches the caller.
     */
    public void handleCodesAsync(final Context context, final JSONObject jo) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                handleResultCodes(context, jo);

            }
        };
        ThreadPoolUtil.getInstance().execute(r);
    }




    /**
     * First resets the retry count to 1, so later reconnect intervals start again from the
     * five-second band. Each entry's "code" is converted with DateUtil2.toInt. Codes 1000, 1001
     * and 1089 show the logout dialog with a matching text, 1002 switches to a slow reconnect, and
     * any other code is only logged.
     */
    public void handleResultCodes(Context context, JSONObject jsonObject) {
        try {
            SocketConnectManager.getInstance().setRetryCount(1);

            String arrString = jsonObject.getString("value");
            JSONArray jsonarray = new JSONArray(arrString);
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject obj = jsonarray.getJSONObject(i);
                if (obj != null) {
                    try {
                        String code_string = obj.getString("code");
                        int code = DateUtil2.toInt(code_string);
                        // Read only to require the key: if "message" is absent, the JSONException
                        // skips this entry's code handling and the loop goes on.
                        obj.getString("message");

                        Logger.logDebug("====================" + code);
                        switch (code) {
                            case 1000: { // 重复登录
                                showPopDialog(context, "当前账号已在别处登录,您已经被退出,请重新登录!");
                                break;
                            }
                            case 1001: { // 用户不存在或不可用
                                showPopDialog(context, "用户不存在或不可用,请重新登录!");
                                break;
                            }
                            case 1089: { // 登录失败
                                showPopDialog(context, "登录失败,请重新登录!");
                                break;
                            }
                            case 1002: { // 参数错误，5分钟后重连
                                FileLogger.writeLog("参数错误设置5分钟后重连");
                                HeartbeatManager.getInstance().cancelHeartbeat(context);
                                RtcAlarmManager.getInstance().cancelRtcAlarm(context);
                                // 21 is in getReconnectInterval's top band (20 and above), so
                                // intervals computed from this count stay at five minutes; the
                                // next line schedules the same five minutes directly.
                                SocketConnectManager.getInstance().setRetryCount(21);
                                SocketConnectManager.getInstance().scheduleReconnect(context, 5 * 60 * 1000);
                                break;
                            }
                        }

                    } catch (JSONException e) {
                        Logger.logDebug("处理数据失败");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logDebug("处理数据，未知异常");
                    }
                } else {
                    Logger.logDebug("连接服务器失败2");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("WebSocket解析消息出错：" + e.getMessage());
        }
    }

    /**
     * Scans the running services for one fixed class name and returns true at the first match. Any
     * exception, or no match, yields false.
     */
    public boolean isMsgPushServiceRunning(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
                if ("com.meijiale.macyandlarry.service.MsgPushService".equals(info.service.getClassName().toString())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
