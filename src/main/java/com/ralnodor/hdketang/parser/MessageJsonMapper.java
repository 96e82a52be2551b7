/*
 * Maps one message JSON object from a sync response onto a Message entity; MessageGroupInfoParser
 * uses it for every array element. It holds no state and uses optString where a key may be
 * missing. Every result gets is_come 1 and send_state Level.LEVEL_1.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.constant.Level;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.util.DateUtil2;
import com.valrivel.common.exception.DataParseError;

import org.json.JSONObject;

public class MessageJsonMapper {

    public Message mapMessage(JSONObject object) throws DataParseError {
        Message result = null;
        try {
            result = new Message();
            result.sender_id = object.optString("sender_id");
            result.sender_type = DateUtil2.toInt(object.optString("sender_type"));
            result.receiver_id = object.optString("receiver_id");
            result.sender_type = DateUtil2.toInt(object.optString("sender_type"));
            // message_id and message_type are required: getString throws for a missing key, which
            // surfaces as DataParseError.
            result.message_id = object.getString("message_id");
            result.message_type = DateUtil2.toInt(object.getString("message_type"));
            result.audio_path = object.optString("audio");
            result.created_at = object.optString("created_at");
            // The presence of group_id alone decides the values. With it, receiver_type is 2 and
            // message_source is "2"; without it, both are 1.
            if (object.has("group_id")) {
                result.group_id = object.optString("group_id");
                result.receiver_type = 2;
                result.message_source = "2";
            } else {
                result.receiver_type = 1;
                result.message_source = "1";
            }
            if (object.has("text")) {
                result.content = object.optString("text");
            }
            if (object.has("recivers")) {
                result.receivers = object.optString("recivers");
            }
            if (object.has("subject")) {
                result.subject = DateUtil2.toInt(object.optString("subject"));
            }
            // message_content is read after text, so when both keys exist message_content wins.
            if (object.has("message_content")) {
                result.content = object.optString("message_content");
            }
            // Only thumb_image_url and source_image_url are read from the nested picture object,
            // and a missing one becomes an empty string.
            if (object.has("picture")) {
                JSONObject picObject = object.getJSONObject("picture");
                result.thumb_image_url = picObject.optString("thumb_image_url");
                result.source_image_url = picObject.optString("source_image_url");
            }
            result.is_come = 1;
            result.send_state = Level.LEVEL_1;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
        return result;
    }

}
