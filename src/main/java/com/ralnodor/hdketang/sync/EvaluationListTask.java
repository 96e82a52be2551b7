/*
 * Turns a JSON batch of evaluation entries into unread, incoming Message objects of type 20, which
 * getMessageTitle titles 测评反馈. It reuses the list, save and notification flow inherited from
 * MessageListTask. load reads the array stored as a string under params "value" and normalises
 * each text into a JSON object with a content key. Ids come from a process-wide counter rather
 * than from the entry, and unlike the parent's load every entry is added without a store lookup.
 */
package com.ralnodor.hdketang.sync;

import android.content.Context;
import android.text.TextUtils;

import com.ralnodor.hdketang.entity.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationListTask extends MessageListTask {

    public EvaluationListTask(Context context, JSONObject params) {
        super(context, params);
        messageType = 20;
    }

    @Override
    public boolean load() throws JSONException {
        JSONArray array2 = new JSONArray(params.getString("value"));
        for (int i = 0; i < array2.length(); i++) {
            JSONObject object = array2.getJSONObject(i);
            Message msg = new Message();

            // A missing message_text makes getString throw JSONException, which ends load.
            // Messages added before that point stay in the list. An empty text takes the else
            // branch and is wrapped with empty content.
            String textString = object.getString("message_text");

            // 非JSON内容时包装为content与subtype
            if(!TextUtils.isEmpty(textString) && isWrapped(textString)){
                msg.setContent(object.getString("message_text"));
            } else {
                JSONObject obj = new JSONObject();
                obj.put("content", object.getString("message_text"));
                obj.put("subtype", "501");
                msg.setContent(obj.toString());
            }

            msg.setCreated_at(object.optString("created_at"));
            msg.setSender_id(object.optString("sender_id"));
            msg.setMessage_type(messageType);
            msg.is_read = 0;
            msg.is_come = 1;
            // Builds a negative local id from the current time, stepping below the last id handed
            // out so ids differ within and across batches in this process. Nothing here checks the
            // store for duplicates.
            msg.message_id = "" + nextLocalId();
            this.messages.add(msg);
        }

        return true;
    }

    private static long sLastId;

    /**
     * Example: with sLastId at 0 and the clock at 1000 ms, the first call returns -1000. A second
     * call in the same millisecond computes -1000, which is not below sLastId, so it returns
     * -1001. The method is synchronized so the read, compare and write of sLastId happen as one
     * step across threads.
     */
    private static synchronized long nextLocalId() {
        long id = -System.currentTimeMillis();
        if (id >= sLastId) {
            id = sLastId - 1;
        }
        sLastId = id;
        return id;
    }

    /**
     * A text counts as wrapped only if it parses as a JSON object that has a content key.
     * '{"content":"hi"}' is kept as it is, while plain 'hi' or '{"a":1}' return false and get
     * wrapped with subtype 501.
     */
    private static boolean isWrapped(String text) {
        try {
            return new JSONObject(text).has("content");
        } catch (JSONException e) {
            return false;
        }
    }

}
