/*
 * Converts the "msgs" array of a JSON response into ThemeComment objects, one per element and in
 * order. For elements that have a "content" key, content, create_at, relation_id and
 * relation_user_id are copied, and parent_id is stored as theme_id. Elements without it still add
 * an empty ThemeComment, so the list length always equals the array length.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.ThemeComment;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息主题评论
 */
public class ThemeCommentParser2 implements Parser {
    @Override
    public Object parse(String response) throws DataParseError {
        return parseComments(response);
    }

    public List<ThemeComment> parseComments(String response) throws DataParseError {
        // Starts empty rather than null. A missing "msgs" key makes get throw, and a value that is
        // not an array fails the cast, so both end in DataParseError.
        List<ThemeComment> list = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(response);
            JSONArray array = (JSONArray) obj.get("msgs");

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                ThemeComment mark = new ThemeComment();
                // Once "content" is present, the other four keys are required; if any one is
                // missing, getString throws and the whole parse fails.
                if (object.has("content")) {
                    mark.content = object.getString("content");
                    mark.create_at = object.getString("create_at");
                    mark.theme_id = object.getString("parent_id");
                    mark.relation_id = object.getString("relation_id");
                    mark.relation_user_id = object.getString("relation_user_id");
                }
                list.add(mark);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
        return list;
    }
}
