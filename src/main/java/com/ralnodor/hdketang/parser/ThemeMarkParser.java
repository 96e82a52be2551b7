/*
 * Parses a marking record for a theme into a MessageTheme in two stages, with message_type fixed
 * at 9. The outer stage copies id, marking results, the message and submitter ids and the
 * receivers, converts numeric fields with DateUtil2.toInt, and rethrows failures as
 * DataParseError. The inner stage parses the content string as JSON for the text, url attachments
 * and optional leave times. Any failure there is swallowed, so the theme is returned as far as it
 * was filled.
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
import com.ralnodor.hdketang.util.DateUtil2;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ThemeMarkParser implements Parser {

    public MessageTheme parseMarkTheme(String json) throws DataParseError {
        MessageTheme result = null;
        String content;
        try {
            JSONObject object = new JSONObject(json);
            // Only id creates the result. The record's own id goes into id, and the related
            // message goes into message_id below.
            if (object.has("id")) {
                result = new MessageTheme();
                result.is_come = 0;
                result.id = object.getString("id");
            }
            if (object.has("is_marking")) {
                // These three flags arrive as strings and are converted with DateUtil2.toInt.
                result.is_marking = DateUtil2.toInt(object.getString("is_marking"));
            }
            if (object.has("cost_time")) {
                result.cost_time = DateUtil2.toInt(object.getString("cost_time"));
            }
            if (object.has("red_flower")) {
                result.is_red_flower = DateUtil2.toInt(object.getString("red_flower"));
            }
            if (object.has("created_at")) {
                result.create_at = object.getString("created_at");
            }
            if (object.has("message_id")) {
                result.message_id = object.getString("message_id");
            }
            // parent_id is stored in sender_id, and is_appraised is stored in is_excellent.
            if (object.has("parent_id")) {
                result.sender_id = object.getString("parent_id");
            }
            if (object.has("submitter_id")) {
                result.submitter_id = object.getString("submitter_id");
            }
            if (object.has("is_appraised")) {
                result.is_excellent = DateUtil2.toInt(object.getString("is_appraised"));
            }
            if (object.has("recivers")) {
                result.receivers = object.getString("recivers");
            }
            result.message_type = 9;
            // Missing or empty content returns early, leaving text, attachments and extensions
            // unset.
            if (!object.has("content")) {
                return result;
            }
            content = object.getString("content");
            if (TextUtils.isEmpty(content)) {
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
        try {
            JsonObject mObject = (JsonObject) new JsonParser().parse(content);
            // Text is set before url is touched, so it is kept when url is absent or not an array
            // and the stage stops early.
            result.text = mObject.get("content").getAsString();
            List<AttachDescription> _attachList;
            _attachList = new ArrayList<>();
            JsonElement obj = mObject.get("url");
            // attach_json is set before the array conversion, so a non-array url still leaves its
            // raw JSON here.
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
                // The stored value is the element's JSON text, so a string keeps its quotes.
                expendList.put("leavestarttime", mObject.get("leavestarttime").toString());
            }
            if (mObject.has("leaveendtime")) {
                expendList.put("leaveendtime", mObject.get("leaveendtime").toString());
            }
            // An empty map is not attached, so the extension list stays unset when neither leave
            // time is present.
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
        return parseMarkTheme(json);
    }
}
