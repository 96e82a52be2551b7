/*
 * Parses a response whose "hw_msgs" array holds comments, handing each element to
 * ThemeCommentParser.parseComment and returning the results in array order. A missing "hw_msgs"
 * key or a failure on any single element aborts the whole list with DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.ThemeComment;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentListParser implements Parser {

    @Override
    public Object parse(String object) throws DataParseError {
        return parseCommentList(object);
    }

    public List<ThemeComment> parseCommentList(String jsonString) throws DataParseError {
        List<ThemeComment> list = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray("hw_msgs");
            // One ThemeCommentParser instance is reused for every element of the array.
            ThemeCommentParser commentParser = new ThemeCommentParser();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                // Each element is serialised back to text because parseComment takes a string, not
                // a JSONObject.
                ThemeComment comment = commentParser.parseComment(object.toString());
                list.add(comment);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
    }
}
