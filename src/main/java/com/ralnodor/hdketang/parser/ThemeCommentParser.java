/*
 * Parses a comment on a theme into a ThemeComment in two stages. Outer fields are read via
 * org.json, with failures rethrown as DataParseError. Then the content string, which holds its own
 * JSON, is parsed via Gson for the comment text and an optional url attachment array. Failures in
 * this second stage are swallowed, so the comment keeps what was set before the error.
 */
package com.ralnodor.hdketang.parser;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.ThemeComment;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 评论解析
 */
public class ThemeCommentParser implements Parser {

    public ThemeComment parseComment(String json) throws DataParseError {
        ThemeComment comment = null;
        String content;
        try {
            JSONObject object = new JSONObject(json);
            // An id makes message_id, create_at and user_id required as well. If any is missing,
            // getString throws and the call ends in DataParseError.
            if (object.has("id")) {
                comment = new ThemeComment();
                comment.comment_id = object.getString("id");
                comment.theme_id = object.getString("message_id");
                comment.create_at = object.getString("create_at");
                comment.user_id = object.getString("user_id");
            }

            // Missing or empty content returns the comment with no text or attachments.
            if (!object.has("content")) {
                return comment;
            }
            content = object.getString("content");
            if (TextUtils.isEmpty(content)) {
                return comment;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
        try {
            JsonObject o = (JsonObject) new JsonParser().parse(content);
            // The inner content member is required for the text. Without it the call on null
            // throws, and nothing after it is set.
            comment.content = o.get("content").getAsString();
            // url is optional here, so a comment with only text keeps its text and has no
            // attachment list.
            if (o.has("url")) {
                List<AttachDescription> _attachList = new ArrayList<>();
                JsonElement obj = o.get("url");
                // attach_json keeps the raw JSON of url even when it is not an array and the list
                // conversion then fails.
                comment.attach_json = obj.toString();
                JsonArray array = obj.getAsJsonArray();
                Type type = new TypeToken<List<AttachDescription>>() {
                }.getType();
                Gson gson = new Gson();
                _attachList = gson.fromJson(array, type);
                comment.setAttach_list((ArrayList) _attachList);
            }
        } catch (Exception e) {
            // unreadable inner content is ignored, the comment is returned as far as parsed
        }
        return comment;
    }

    @Override
    public Object parse(String json) throws DataParseError {
        return parseComment(json);
    }
}
