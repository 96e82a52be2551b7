/*
 * Parses one like JSON object into a ThemeLike, mapping parise_id to digid and message_id to
 * theme_id and copying create_at and user_id; parse delegates to it.
 */
package com.ralnodor.hdketang.parser;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnodor.hdketang.entity.ThemeLike;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

public class ThemeLikeParser implements Parser {

    public ThemeLike parseThemeLike(String json) throws DataParseError {
        try {
            JsonParser parser = new JsonParser();
            //Json的解析类对象
            JsonObject jsonObject = parser.parse(json).getAsJsonObject();
            ThemeLike like = null;
            if (jsonObject.has("parise_id")) {
                like = new ThemeLike();
                like.digid = jsonObject.get("parise_id").getAsString();
            }
            // create_at, message_id and user_id must be present. A missing key makes getAsString
            // throw, and the outer catch wraps that in DataParseError.
            like.create_at = jsonObject.get("create_at").getAsString();
            like.theme_id = jsonObject.get("message_id").getAsString();
            like.user_id = jsonObject.get("user_id").getAsString();
            return like;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
    }

    @Override
    public Object parse(String response) throws DataParseError {
        return parseThemeLike(response);
    }
}
