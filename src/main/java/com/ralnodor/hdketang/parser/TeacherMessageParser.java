/*
 * Maps a teacher-sent message JSON into an HWContent with is_read and is_come set to 0, created
 * when "sender_id" exists. Remaining keys fill receiver, group, message id, type, subject,
 * receiver list and creation time, with numeric values given as strings and converted by
 * DateUtil2.toInt. The "text" field holds JSON text with the body under "content", attachments
 * under "url" that Gson decodes into AttachDescription objects, and an optional "endTime" kept in
 * an extension map.
 */
package com.ralnodor.hdketang.parser;

import android.support.v4.util.ArrayMap;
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
import java.util.Map;

import org.json.JSONObject;

public class TeacherMessageParser implements Parser {
    @Override
    public Object parse(String object) throws DataParseError {
        return parseTeacherMessage(object);
    }

    public HWContent parseTeacherMessage(String jsonString) throws DataParseError {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            HWContent homeworkContent = null;
            // sender_id both creates the result object and fills its sender id.
            if (jsonObject.has("sender_id")) {
                homeworkContent = new HWContent();
                homeworkContent.is_read = 0;
                homeworkContent.is_come = 0;
                homeworkContent.sender_id = jsonObject.getString("sender_id");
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
                // An empty or missing text value leaves body, attachments and extensions all
                // unset.
                if (!TextUtils.isEmpty(sourceText)) {
                    // Nested failures are swallowed and fields assigned before the failing step
                    // stay; e.g. if "url" is absent the body text is kept but attachments and
                    // endTime are never read.
                    try {
                        JsonObject textObj = (JsonObject) new JsonParser().parse(sourceText);
                        homeworkContent.text = textObj.get("content").getAsString();
                        ArrayList<AttachDescription> attachment = new ArrayList<AttachDescription>();
                        JsonArray attachmentArray = textObj.get("url").getAsJsonArray();
                        // The anonymous TypeToken subclass keeps the element type so Gson produces
                        // AttachDescription objects.
                        Type attachmentTy = new TypeToken<List<AttachDescription>>() {
                        }.getType();
                        attachment = new Gson().fromJson(attachmentArray, attachmentTy);
                        homeworkContent.setAttach_list(attachment);
                        // The map is attached only when it has an entry, so without endTime the
                        // extension list keeps whatever HWContent defaults to.
                        Map<String, String> jsonbject = new ArrayMap<String, String>();
                        if (textObj.has("endTime")) {
                            // toString on a Gson element gives its JSON form, so a string endTime
                            // keeps its quotes, e.g. "12" is stored with the quote characters
                            // while a number 12 is stored as 12.
                            jsonbject.put("endTime", textObj.get("endTime").toString());
                        }
                        if (jsonbject.size() > 0) {
                            homeworkContent.setExtensionList(jsonbject);
                        }
                    } catch (Exception e) {

                    }
                }
            }
            if (jsonObject.has("created_at")) {
                homeworkContent.create_at = jsonObject.getString("created_at");
            }

            return homeworkContent;
        } catch (Exception e) {
            // Outer failures such as malformed top-level JSON are wrapped in DataParseError;
            // nested text failures never reach here.
            e.printStackTrace();
            throw new DataParseError(e);
        }
    }
}
