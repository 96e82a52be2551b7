package com.ralnodor.hdketang.sync;

import android.content.Context;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.util.BadgeUpdater;
import com.ralnodor.hdketang.util.ChatTabNotifier;
import com.ralnodor.hdketang.util.ConvertUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 推送通知的同步任务基类
 *
 * Built from one notification object of a push, e.g. {"type":"107","count":1} or
 * {"type":"5021","value":[{"id":"12"},{"id":"34"}]}. type and messageType are the notification
 * code folded by MessageTypeHelper.normalizeSubtype ("107" and "127" give 7). NotificationHandler
 * runs load, save, updateBadge (only when both succeeded) and then onFinish; onCancel runs instead
 * of onFinish when a step throws.
 */
public abstract class BaseTask implements TaskCallback {

    protected Context context;
    /** 通知对象 */
    protected JSONObject params;
    /** 同一个通知对象 */
    protected JSONObject object;
    protected int type;
    protected int messageType;
    protected MessageDao messageStore;

    public BaseTask(Context context, JSONObject params) {
        this.context = context;
        this.params = params;
        this.object = params;
        String code = params == null ? "" : params.optString("type");
        this.type = ConvertUtil.parseInt(code.length() > 0 ? MessageTypeHelper.normalizeSubtype(code) : code, 0);
        this.messageType = type;
        this.messageStore = new MessageDao();
    }

    @Override
    public boolean load() throws VolleyError, JSONException {
        return true;
    }

    @Override
    public boolean save() {
        return true;
    }

    /**
     * 刷新会话列表与底部提示
     */
    @Override
    public void onFinish() {
        ChatTabNotifier.getInstance().sendChatNotification(context);
    }

    @Override
    public void onCancel() {
    }

    /**
     * 刷新应用图标角标
     */
    public void updateBadge() {
        BadgeUpdater.updateBadgeCount();
    }

    /**
     * Ids of the "value" array, which holds objects with an "id" (or "message_id") and may also
     * come as the text of such an array. Null when there is no value.
     */
    protected List<String> getIdList(JSONObject params) {
        if (params == null || !params.has("value")) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(params.getString("value"));
            for (int i = 0; i < array.length(); i++) {
                Object item = array.get(i);
                String id;
                if (item instanceof JSONObject) {
                    JSONObject o = (JSONObject) item;
                    id = o.has("id") ? o.optString("id") : o.optString("message_id");
                } else {
                    id = String.valueOf(item);
                }
                if (id != null && id.length() > 0) {
                    ids.add(id);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return ids;
    }

    /**
     * Ids as an array; empty when there are none.
     */
    protected String[] getIdArray(Object params) {
        List<String> ids = params instanceof JSONObject ? getIdList((JSONObject) params) : null;
        return ids == null ? new String[0] : ids.toArray(new String[0]);
    }

    /**
     * Ids joined with commas, the form the query interfaces take, e.g. "12,34".
     */
    protected String getIdParam(Object params) {
        StringBuilder builder = new StringBuilder();
        for (String id : getIdArray(params)) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(id);
        }
        return builder.toString();
    }
}
