/*
 * Base task for incoming message lists. load turns the JSON array under params "value" into
 * unread, incoming Messages of the task's messageType, save writes them to messageStore, and
 * onFinish raises a notification for the first one. Subclasses such as EvaluationListTask fill
 * messages in their own load and inherit save and onFinish.
 */
package com.ralnodor.hdketang.sync;

import android.content.Context;

import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.util.NotificationHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListTask extends BaseTask {

    protected List<Message> messages = new Group<>();

    public MessageListTask(Context context, JSONObject params) {
        super(context, params);
    }

    @Override
    public boolean load() throws JSONException {
        JSONArray array2 = new JSONArray(params.getString("value"));
        for (int i = 0; i < array2.length(); i++) {
            JSONObject object = array2.getJSONObject(i);
            Message msg = new Message();
            msg.setContent(object.getString("message_text"));
            msg.setCreated_at(object.optString("created_at"));
            msg.setSender_id(object.optString("sender_id"));
            msg.setMessage_type(messageType);
            msg.setMessage_id(object.optString("id"));
            msg.is_read = 0;
            msg.is_come = 1;
            // An entry whose id and type are already in the store is skipped, so a batch delivered
            // again does not add a second copy. A missing id becomes the empty string through
            // optString.
            if (messageStore.findMessage(msg.getMessage_id(), msg.getMessage_type()) == null) {
                this.messages.add(msg);
            }
        }

        return true;
    }

    @Override
    public boolean save() {
        // An empty list counts as success without touching the store. The final false is reached
        // only when messages is null.
        if (messages != null) {
            if (messages.size() > 0) {
                return messageStore.saveMessages(messages);
            } else if (messages.size() == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onFinish() {
        try {
            // Only the first message is shown, and the base onFinish runs only when there is
            // something to show. Any exception from either step is caught and dropped.
            if (messages != null && messages.size() > 0) {
                super.onFinish();
                Message msg = messages.get(0);
                NotificationHelper noticeHelper = new NotificationHelper();
                noticeHelper.showNotification(context, msg);
            }
        } catch (Exception e) {

        }
    }
}
