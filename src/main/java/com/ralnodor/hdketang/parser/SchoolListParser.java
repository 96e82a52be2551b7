/*
 * Deserializes the "rtns" array of a JSON response into a list of School through GsonUtil and a
 * TypeToken. parse delegates to parseSchools, and errors become DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.google.gson.reflect.TypeToken;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.utils.GsonUtil;
import com.valrivel.register.entity.School;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SchoolListParser implements Parser {

    public SchoolListParser() {
    }

    @Override
    public Object parse(String response) throws DataParseError {
        return parseSchools(response);
    }

    public List<School> parseSchools(String response) throws DataParseError {
        List<School> list = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("rtns")) {
                // This empty list is replaced by whatever GsonUtil.fromJson returns, so the result
                // is null when "rtns" is absent and otherwise exactly the Gson output.
                list = new ArrayList<School>();
                TypeToken<List<School>> typeToken = new TypeToken<List<School>>() {
                };
                // getString turns the nested array back into JSON text before it is handed to
                // Gson.
                String rtns = jsonObject.getString("rtns");
                list = GsonUtil.fromJson(rtns, typeToken);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
        return list;
    }
}
