/*
 * Turns one chat message JSON object into a Message entity, and parse delegates to parseMessage so
 * the class can serve as a generic Parser. Fields are copied only when their keys are present.
 * Numeric ones go through DateUtil2.toInt, and any failure while reading is rethrown as
 * DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.util.DateUtil2;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONObject;

public class ChatMessageParser implements Parser {

    /**
     * Returns null when the object has no sender_id, so callers must check the result before using
     * it. A new message starts with is_read and is_come at 0.
     */
    public Message parseMessage(String json) throws DataParseError {
        Message message = null;
        try {
            JSONObject object = new JSONObject(json);
            if (object.has("sender_id")) {
                message = new Message();
                message.is_read = 0;
                message.is_come = 0;
                message.sender_id = object.getString("sender_id");
            }
            if (message == null) {
                return null;
            }

            if (object.has("sender_type")) {
                message.receiver_type = DateUtil2.toInt(object.getString("sender_type"));
            }

            if (object.has("receiver_id")) {
                message.receiver_id = object.getString("receiver_id");
            }
            if (object.has("receiver_type")) {
                message.receiver_type = DateUtil2.toInt(object.getString("receiver_type"));
            }

            if (object.has("group_id")) {
                message.group_id = object.getString("group_id");
            }

            if (object.has("message_id")) {
                message.message_id = object.getString("message_id");
            }

            if (object.has("message_type")) {
                message.message_type = DateUtil2.toInt(object.getString("message_type"));
            }

            if (object.has("text")) {
                message.content = object.getString("text");
            }

            // The picture's large_image_url goes into thumb_image_url. picture must be a nested
            // object, otherwise getJSONObject throws and the whole parse fails with
            // DataParseError.
            if (object.has("picture")) {
                JSONObject imageObject = object.getJSONObject("picture");
                if (imageObject.has("large_image_url")) {
                    message.thumb_image_url = imageObject.getString("large_image_url");
                }

                if (imageObject.has("source_image_url")) {
                    message.source_image_url = imageObject.getString("source_image_url");
                }
            }
            if (object.has("audio")) {
                message.audio_path = object.getString("audio");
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
