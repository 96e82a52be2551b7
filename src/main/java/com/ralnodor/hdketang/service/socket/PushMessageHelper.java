/*
 * Builds notification JSON and routes it to push handling. sendNotifications parses four fixed
 * "notify" messages, each with count 1, and hands them to PushMessageHandler.dispatchAsync.
 * buildIdsNotification turns the recent ids from HwContentRepository into a type "5021" notify
 * message, and sendZhuDongGetMessage fires a broadcast identified only by an action string.
 */
package com.ralnodor.hdketang.service.socket;

import android.content.Context;
import android.content.Intent;

import com.ralnodor.hdketang.database.HwContentRepository;
import com.valrivel.common.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushMessageHelper {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static PushMessageHelper instance = new PushMessageHelper();

    public static PushMessageHelper getInstance() {
        return instance;
    }

    private String notifyJson101 = "{\"type\": \"notify\", \"value\": [{\"notification\": {\"count\": 1, \"type\": \"101\"}}]}";
    private String notifyJson121 = "{\"type\": \"notify\", \"value\": [{\"notification\": {\"count\": 1, \"type\": \"121\"}}]}";
    private String notifyJson105 = "{\"type\": \"notify\", \"value\": [{\"notification\": {\"count\": 1, \"type\": \"105\"}}]}";
    private String notifyJson137 = "{\"type\": \"notify\", \"value\": [{\"notification\": {\"count\": 1, \"type\": \"137\"}}]}";

    /**
     * Malformed input is caught and yields null instead of an exception, so callers must handle a
     * null result.
     */
    public JSONObject parseJson(String msg) {
        JSONObject json = null;
        try {
            json = new JSONObject(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public void sendZhuDongGetMessage(Context context) {
        try {
            // An implicit intent carrying only an action, delivered to receivers whose filter
            // matches that action string.
            Intent intent = new Intent("ZhuDongGetMessageReceiver");
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject buildIdsNotification() {
        try {
            String ids = new HwContentRepository().getRecentIds();
            // A message is built only for a non-empty id list; otherwise the method falls through
            // to return null, the same as on any exception.
            if (StringUtil.getNotNullStr(ids).length() > 0) {
                // Example: ids "7,9" gives [{"id":"7"},{"id":"9"}]; each id stays a string, and
                // split drops trailing empty entries.
                String[] idArr = ids.split(",");
                JSONArray array = new JSONArray();
                for (String id : idArr) {
                    JSONObject temp = new JSONObject();
                    temp.put("id", id);
                    array.put(temp);
                }
                // array.toString() is valid JSON, so splicing it into the text and reparsing
                // yields a nested array under notification.value.
                String notifyJson5021 = "{\"type\": \"notify\", \"value\": [{\"notification\": {\"type\": \"5021\", \"value\": " + array.toString() + "}}]}";
                return new JSONObject(notifyJson5021);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void sendNotifications(Context context) {
        try {
            // Dispatched in the order 101, 121, 105, 137 inside one try, so an exception from one
            // call skips the remaining ones.
            PushMessageHandler.getInstance().dispatchAsync(context, parseJson(notifyJson101));
            PushMessageHandler.getInstance().dispatchAsync(context, parseJson(notifyJson121));
            PushMessageHandler.getInstance().dispatchAsync(context, parseJson(notifyJson105));
            PushMessageHandler.getInstance().dispatchAsync(context, parseJson(notifyJson137));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
