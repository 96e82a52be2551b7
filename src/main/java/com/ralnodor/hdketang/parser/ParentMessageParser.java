/*
 * Maps a parent-sent message JSON into an HWContent with is_read and is_come both 0, created when
 * "parent_id" is present. Later keys fill receiver, group, message id, type, subject, receiver
 * list and creation time, and numeric fields arrive as strings converted by DateUtil2.toInt. The
 * "text" field is itself JSON text holding the body under "content" and attachments under "url",
 * which Gson decodes into AttachDescription objects.
 */
package com.ralnodor.hdketang.parser;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.util.DateUtil2;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ParentMessageParser implements Parser {
    @Override
    public Object parse(String object) throws DataParseError {
        return parseParentMessage(object);
    }

    public HWContent parseParentMessage(String jsonString) throws DataParseError {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            HWContent homeworkContent = null;
            // The parent id is stored as the sender id of the resulting message.
            if (jsonObject.has("parent_id")) {
                homeworkContent = new HWContent();
                homeworkContent.is_read = 0;
                homeworkContent.is_come = 0;
                homeworkContent.sender_id = jsonObject.getString("parent_id");
            }
            if (jsonObject.has("sender_type")) {
                homeworkContent.receiver_type = DateUtil2.toInt(jsonObject.getString("sender_type"));
            }
            if (jsonObject.has("receiver_id")) {
                homeworkContent.receiver_id = jsonObject.getString("receiver_id");
            }
            if (jsonObject.has("receiver_type")) {
                homeworkContent.receiver_type = DateUtil2.toInt(jsonObject.getString("receiver_type"));
            }
            if (jsonObject.has("group_id")) {
                homeworkContent.group_id = jsonObject.getString("group_id");
            }
            if (jsonObject.has("message_id")) {
                homeworkContent.message_id = jsonObject.getString("message_id");
            }
            if (jsonObject.has("message_type")) {
                homeworkContent.message_type = DateUtil2.toInt(jsonObject.getString("message_type"));
            }
            if (jsonObject.has("subject")) {
                homeworkContent.subject = DateUtil2.toInt(jsonObject.getString("subject"));
            }
            // The response key is spelled "recivers" and is stored into the receivers field.
            if (jsonObject.has("recivers")) {
                homeworkContent.receivers = jsonObject.getString("recivers");
            }
            if (jsonObject.has("text")) {
                String sourceText = jsonObject.getString("text");
                // An empty or missing text value leaves both the body text and the attachment list
                // unset.
                if (!TextUtils.isEmpty(sourceText)) {
                    // Failures inside the nested text, such as non-JSON text or a missing
                    // "content" or "url" key, are swallowed, so fields set before the failing step
                    // stay; e.g. valid content without "url" sets text and leaves attach_list
                    // unset.
                    try {
                        JsonObject textObj = (JsonObject) new JsonParser().parse(sourceText);
                        homeworkContent.text = textObj.get("content").getAsString();
                        ArrayList<AttachDescription> attachment = new ArrayList<AttachDescription>();
                        JsonArray attachmentArray = textObj.get("url").getAsJsonArray();
                        // The anonymous TypeToken subclass captures List<AttachDescription> so
                        // Gson builds typed elements rather than generic maps.
                        Type attachmentTy = new TypeToken<List<AttachDescription>>() {
                        }.getType();
                        attachment = new Gson().fromJson(attachmentArray, attachmentTy);
                        homeworkContent.setAttach_list(attachment);
                    } catch (Exception e) {

                    }
                }
            }
            if (jsonObject.has("created_at")) {
                homeworkContent.create_at = jsonObject.getString("created_at");
            }

            return homeworkContent;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
    }
}
