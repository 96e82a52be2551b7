package com.ralnodor.hdketang.sync;

import android.content.Context;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.contact.FriendSyncTask;
import com.ralnodor.hdketang.database.ThemeCommentDao;
import com.ralnodor.hdketang.entity.ThemeComment;
import com.ralnodor.hdketang.messagequery.MessageQueryService;
import com.ralnodor.hdketang.util.ChatTabNotifier;
import com.ralnodor.hdketang.util.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 处理推送的通知消息：{"type":"notify","value":[{"notification":{"type":"107","count":1}}, ...]}
 *
 * Each notification is routed by its code and run on the calling thread (PushMessageHandler
 * already runs this on its pool):
 * <ul>
 * <li>201, 301, 302: contact sync (FriendSyncTask); 202: group members, one sync per group_id</li>
 * <li>402: sign status; 501: the comments of the messages in "value" (url_push_queryReply), replacing
 * the stored ones, as ThemeSorter stores a theme's comments;
 * 502/5021: homework themes; 503: theme delete; 504/505: mark read (by
 * message / by id); 506: leave statuses; 507: group list</li>
 * <li>other codes by message type (normalizeSubtype): 5 daily picks, 9/10/16/18 "new" flags,
 * 17 school account, 20 evaluation feedback; a notification carrying its messages in "value"
 * is stored as is, anything else is fetched as chat or notice messages.</li>
 * </ul>
 */
public class NotificationHandler {

    private final Context context;
    private final JSONObject message;

    public NotificationHandler(Context context, JSONObject message) {
        this.context = context;
        this.message = message;
    }

    /**
     * Handles every notification of the message; one that fails is logged and the rest go on.
     * When a task has stored what it fetched, the open screens are told to reload
     * (BaseActivity.ACTION_MESSAGES_SYNCED).
     */
    public void handle() {
        JSONArray items;
        try {
            items = new JSONArray(message.getString("value"));
        } catch (JSONException e) {
            Logger.logError("notification without value: " + message);
            return;
        }
        boolean synced = false;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            JSONObject notification = item.optJSONObject("notification");
            if (notification == null) {
                notification = item;
            }
            try {
                synced |= dispatch(notification);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError("处理通知出错：" + notification + " " + e.getMessage());
            }
        }
        if (synced) {
            context.sendBroadcast(new Intent(BaseActivity.ACTION_MESSAGES_SYNCED));
        }
    }

    private boolean dispatch(JSONObject notification) throws JSONException {
        String code = notification.optString("type");
        if (code.length() == 0) {
            return false;
        }
        if ("201".equals(code) || "301".equals(code) || "302".equals(code)) {
            new FriendSyncTask(code, context).execute(context);
            return false;
        }
        if ("202".equals(code)) {
            JSONArray groups = new JSONArray(notification.getString("value"));
            for (int i = 0; i < groups.length(); i++) {
                new FriendSyncTask(code, groups.getJSONObject(i).getString("group_id"), context).execute(context);
            }
            return false;
        }
        if ("501".equals(code)) {
            JSONArray themes = new JSONArray(notification.getString("value"));
            for (int i = 0; i < themes.length(); i++) {
                String id = themes.getJSONObject(i).getString("id");
                try {
                    List<ThemeComment> comments = MessageQueryService.getThemeComments(context, id);
                    ThemeCommentDao dao = new ThemeCommentDao();
                    dao.deleteByTheme(id);
                    dao.insertComments(comments);
                } catch (VolleyError e) {
                    Logger.logError("评论同步出错：" + id + " " + e.getMessage());
                }
            }
            ChatTabNotifier.getInstance().sendChatNotification(context);
            return true;
        }
        return run(createTask(code, notification));
    }

    /**
     * The task for one notification code.
     */
    BaseTask createTask(String code, JSONObject notification) {
        switch (code) {
            case "402":
                return new SignStatusTask(context, notification);
            case "502":
            case "5021":
                return new ThemeSyncTask(context, notification);
            case "503":
                return new ThemeDeleteTask(context, notification);
            case "504":
                return new MessageMarkTask(context, notification, true);
            case "505":
                return new MessageMarkTask(context, notification, false);
            case "506":
                return new LeaveStatusTask(context, notification);
            case "507":
                return new GroupListTask(context, notification);
            default:
                break;
        }
        int messageType;
        try {
            messageType = Integer.parseInt(MessageTypeHelper.normalizeSubtype(code));
        } catch (NumberFormatException e) {
            messageType = 0;
        }
        switch (messageType) {
            case 5:
                return new MessageDetailSyncTask(context, notification);
            case 9:
            case 10:
            case 16:
            case 18:
                return new MessageNotifyTask(context, notification);
            case 17:
                return new SchoolMessageTask(context, notification);
            case 20:
                return new EvaluationListTask(context, notification);
            default:
                if (notification.has("value")) {
                    return new MessageListTask(context, notification);
                }
                return new MessageTask(context, notification);
        }
    }

    /** The tasks under way by application, kind and value, each with whether its notification came again meanwhile. */
    private static final Map<List<Object>, Boolean> underWay = new HashMap<List<Object>, Boolean>();

    /**
     * load, then save; updateBadge only when both succeed; onFinish at the end, or onCancel when a
     * step throws. A notification that comes again while its task is under way (the pull broadcast
     * hands on 101 and 121 together, both chat type 1) runs that task once more after it, so that a
     * pull starts from the sync time the one before it saved and no message is stored twice.
     */
    static boolean run(BaseTask task) {
        Context app = task.context.getApplicationContext() != null ? task.context.getApplicationContext() : task.context;
        List<Object> key = Arrays.<Object>asList(app, task.getClass(), task.type,
                task.params == null ? "" : task.params.optString("value"));
        synchronized (underWay) {
            if (underWay.containsKey(key)) {
                underWay.put(key, Boolean.TRUE);
                return false;
            }
            underWay.put(key, Boolean.FALSE);
        }
        boolean done = false;
        while (true) {
            done |= runTask(task);
            synchronized (underWay) {
                if (!underWay.get(key)) {
                    underWay.remove(key);
                    return done;
                }
                underWay.put(key, Boolean.FALSE);
            }
        }
    }

    private static boolean runTask(BaseTask task) {
        boolean done = false;
        try {
            if (task.load()) {
                done = task.save();
                if (done) {
                    task.updateBadge();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            task.onCancel();
            return false;
        }
        task.onFinish();
        return done;
    }
}
