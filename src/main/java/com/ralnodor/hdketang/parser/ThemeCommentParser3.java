/*
 * Parses one comment JSON object into a ThemeComment. parise_id becomes comment_id and message_id
 * becomes theme_id; create_at and user_id are copied directly, and relation ids are copied only
 * when present and not JSON null. The content field holds a nested JSON string whose own content
 * and url entries supply the comment text and attachments. A failure while decoding that inner
 * JSON is ignored and leaves those fields unset; any other failure is rethrown as DataParseError.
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

public class ThemeCommentParser3 implements Parser {

    public ThemeComment parseThemeComment(String json) throws DataParseError {
        try {
            JsonParser parser = new JsonParser();
            //Json的解析类对象
            JsonObject jsonObject = parser.parse(json).getAsJsonObject();
            ThemeComment comment = null;
            if (jsonObject.has("parise_id")) {
                comment = new ThemeComment();
                comment.comment_id = jsonObject.get("parise_id").getAsString();
            }
            // create_at, user_id and message_id are required. A missing key makes get return null,
            // and getAsString then throws, which surfaces as DataParseError.
            comment.create_at = jsonObject.get("create_at").getAsString();
            comment.user_id = jsonObject.get("user_id").getAsString();
            comment.theme_id = jsonObject.get("message_id").getAsString();
            if (jsonObject.has("relation_user_id")) {
                JsonElement ele = jsonObject.get("relation_user_id");
                // An explicit JSON null is skipped, because getAsString would throw on it.
                if (!ele.isJsonNull()) {
                    comment.relation_user_id = ele.getAsString();
                }

            }
            if (jsonObject.has("relation_id")) {
                JsonElement ele = jsonObject.get("relation_id");
                if (!ele.isJsonNull()) {
                    comment.relation_id = ele.getAsString();
                }

            }
            if (jsonObject.has("content")) {
                String content = jsonObject.get("content").getAsString();
                if (!TextUtils.isEmpty(content)) {
                    try {
                        // For example, if content is "{\"content\":\"hi\",\"url\":[...]}",
                        // comment.content becomes "hi" and the url array becomes the attachments.
                        JsonObject itemJsonObject = (JsonObject) new JsonParser().parse(content);
                        comment.content = itemJsonObject.get("content").getAsString();
                        if (itemJsonObject.has("url")) {
                            List<AttachDescription> temp = new ArrayList<>();
                            JsonElement tempUrl = itemJsonObject.get("url");
                            // The raw url JSON is kept as a string in attach_json alongside the
                            // decoded list.
                            comment.attach_json = tempUrl.toString();
                            JsonArray array = tempUrl.getAsJsonArray();
                            Type listType = new TypeToken<List<AttachDescription>>() {
                            }.getType();
                            Gson gson = new Gson();
                            temp = gson.fromJson(array, listType);
                            // The cast holds because Gson builds an ArrayList for a List type.
                            comment.setAttach_list((ArrayList<AttachDescription>) temp);
                        }
                    } catch (Exception ex) {
                        //转json出错
                    }
                }
            }
            return comment;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
    }

    @Override
    public Object parse(String response) throws DataParseError {
        return parseThemeComment(response);
    }
}
