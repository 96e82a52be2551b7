/*
 * Deserializes the "msg_tpls" element of a JSON response into a list of TemplateContent. Gson's
 * JsonParser reads the outer object, and GsonUtil with a TypeToken builds the list. parse
 * delegates to parseTemplates.
 */
package com.ralnodor.hdketang.parser;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.entity.TemplateContent;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.utils.GsonUtil;

import java.util.List;

/**
 * 模版列表解析
 */
public class TemplateContentListParser implements Parser {

    public TemplateContentListParser() {
    }

    @Override
    public Object parse(String response) throws DataParseError {
        return parseTemplates(response);
    }

    public List<TemplateContent> parseTemplates(String response) throws DataParseError {
        // Null when "msg_tpls" is absent; otherwise whatever GsonUtil.fromJson returns.
        List<TemplateContent> contents = null;
        try {
            JsonParser jsonParser = new JsonParser();
            // getAsJsonObject throws when the response is not a JSON object, and that exception is
            // wrapped in DataParseError without a printed stack trace.
            JsonObject jsonObject = jsonParser.parse(response).getAsJsonObject();
            if (jsonObject.has("msg_tpls")) {
                TypeToken<List<TemplateContent>> typeToken = new TypeToken<List<TemplateContent>>() {
                };
                contents = GsonUtil.fromJson(jsonObject.get("msg_tpls"), typeToken);
            }
        } catch (Exception e) {
            throw new DataParseError(e);
        }
        return contents;
    }


}
