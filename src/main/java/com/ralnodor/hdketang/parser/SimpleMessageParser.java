/*
 * Converts one message JSON object into a Message with only the basic fields: ids, types, text and
 * creation time. Without sender_id it returns null, and any read failure is rethrown as
 * DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.util.DateUtil2;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONObject;

public class SimpleMessageParser implements Parser {

    public Message parseMessage(String json) throws DataParseError {
        Message message = null;
        try {
            JSONObject object = new JSONObject(json);
            if (object.has("sender_id")) {
                message = new Message();
                // New messages start with is_read and is_come at 0.
                message.is_read = 0;
                message.is_come = 0;
                message.sender_id = object.getString("sender_id");
            }
            if (message == null) {
                return null;
            }
            if (object.has("receiver_id")) {
                message.receiver_id = object.getString("receiver_id");
            }
            if (object.has("receiver_type")) {
                message.receiver_type = DateUtil2.toInt(object.getString("receiver_type"));
            }
            // A group_id forces receiver_type to 1. Because this check runs after receiver_type is
            // read, it overrides that value.
            if (object.has("group_id")) {
                message.group_id = object.getString("group_id");
                message.receiver_type = 1;
            }
            if (object.has("message_id")) {
                message.message_id = object.getString("message_id");
            }
            if (object.has("message_type")) {
                message.message_type = DateUtil2.toInt(object.getString("message_type"));
            }
            // Text is stored as content unchanged and is not parsed as inner JSON.
            if (object.has("text")) {
                message.content = object.getString("text");
            }
            if (object.has("created_at")) {
                message.created_at = object.getString("created_at");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
        return message;
    }

    @Override
    public Object parse(String json) throws DataParseError {
        return parseMessage(json);
    }
}
