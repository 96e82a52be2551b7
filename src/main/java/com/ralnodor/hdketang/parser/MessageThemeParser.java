/*
 * Builds a MessageTheme from a message JSON object in two stages. First the outer fields are
 * copied with org.json, failures become DataParseError, and message_type is fixed at 8. Then the
 * text field, itself a JSON document inside a string, is parsed with Gson for the body, the
 * attachment list under url and optional leave start and end times. Any failure in this second
 * stage is swallowed, and the theme is returned with whatever was filled before it.
 */
package com.ralnodor.hdketang.parser;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MessageThemeParser implements Parser {

    public MessageTheme parseTheme(String json) throws DataParseError {
        MessageTheme result = null;
        String content;
        try {
            JSONObject object = new JSONObject(json);
            // Only message_id creates the result; the remaining keys fill it in afterwards.
            if (object.has("message_id")) {
                result = new MessageTheme();
                result.is_come = 0;
                result.id = object.getString("message_id");
            }
            if (object.has("sender_id")) {
                result.sender_id = object.getString("sender_id");
            }
            if (object.has("receiver_id")) {
                result.receiver_id = object.getString("receiver_id");
            }
            if (object.has("created_at")) {
                result.create_at = object.getString("created_at");
            }
            if (object.has("recivers")) {
                result.receivers = object.getString("recivers");
            }
            result.message_type = 8;
            // Missing or empty text ends the parse early, so the result carries no body,
            // attachments or extension map.
            if (!object.has("text")) {
                return result;
            }
            content = object.getString("text");
            if (TextUtils.isEmpty(content)) {
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
        try {
            JsonObject mObject = (JsonObject) new JsonParser().parse(content);
            // The body is set first so it survives a later failure. If url is missing or not an
            // array, the exception stops the stage with text already set, and for a non-array url
            // attach_json is set too.
            result.text = mObject.get("content").getAsString();
            List<AttachDescription> _attachList;
            _attachList = new ArrayList<>();
            JsonElement obj = mObject.get("url");
            result.attach_json = obj.toString();
            JsonArray array = obj.getAsJsonArray();
            Type type = new TypeToken<List<AttachDescription>>() {
            }.getType();
            Gson gson = new Gson();
            _attachList = gson.fromJson(array, type);
            result.setAttach_list((ArrayList) _attachList);
            // optional leave period fields
            Map<String, String> expendList = new ArrayMap<>();
            if (mObject.has("leavestarttime")) {
                // toString gives the element's JSON form, so a string value is stored with its
                // surrounding quotes.
                expendList.put("leavestarttime", mObject.get("leavestarttime").toString());
            }
            if (mObject.has("leaveendtime")) {
                expendList.put("leaveendtime", mObject.get("leaveendtime").toString());
            }
            // The extension map is attached only when at least one leave time was found.
            if (expendList.size() > 0) {
                result.setExtensionList(expendList);
            }
        } catch (Exception e) {
            // unreadable inner content is ignored, the theme is returned as far as parsed
        }
        return result;
    }

    @Override
    public Object parse(String json) throws DataParseError {
        return parseTheme(json);
    }
}
