/*
 * Returns a new SnSchool when the JSON response has a "status" key and null when that key is
 * absent. parse delegates to parseSnSchool, and errors become DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.SnSchool;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONObject;

/**
 * 解析学校数据
 */
public class SnSchoolParser implements Parser {

    public SnSchoolParser() {
    }

    @Override
    public Object parse(String response) throws DataParseError {
        return parseSnSchool(response);
    }

    public SnSchool parseSnSchool(String response) throws DataParseError {
        SnSchool snSchool = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("status")) {
                // getJSONObject throws when "status" is not an object, and that exception surfaces
                // as DataParseError.
                JSONObject status = jsonObject.getJSONObject("status");
                snSchool = new SnSchool();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
        return snSchool;
    }
}
