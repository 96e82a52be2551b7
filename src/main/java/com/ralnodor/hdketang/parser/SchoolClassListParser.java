/*
 * Extracts the classes in "rtnArray" of a JSON response into a list of unchecked SSOClassInfo
 * items when the "result" count is positive. parse delegates to parseSchoolClasses. Unlike the
 * other parsers it throws nothing to callers: errors are logged and swallowed, so callers always
 * get a list.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.SSOClassInfo;
import com.ralnodor.hdketang.util.Logger;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolClassListParser implements Parser {

    public SchoolClassListParser() {
    }

    @Override
    public Object parse(String response) {
        return parseSchoolClasses(response);
    }

    public List<SSOClassInfo> parseSchoolClasses(String json) {
        // The list is created up front so that a missing result, a zero result or a failure each
        // return a list instead of null.
        List<SSOClassInfo> list = new ArrayList<SSOClassInfo>();
        JSONObject jsonObject = null;

        try {
            try {
                jsonObject = new JSONObject(json);
                if (jsonObject.has("error")) {
                    Logger.logError("SchoolClassParser error message: "
                            + jsonObject.optString("error"));
                }
                if (jsonObject.has("result")) {
                    // optInt treats a result that is not numeric as 0, which counts as no classes.
                    if (jsonObject.optInt("result") > 0) {
                        JSONArray arry = jsonObject.getJSONArray("rtnArray");
                        if (arry != null && arry.length() > 0) {
                            for (int i = 0; i < arry.length(); i++) {
                                // The loop reuses jsonObject for each array entry, because the
                                // outer object is no longer needed once rtnArray has been fetched.
                                jsonObject = arry.getJSONObject(i);
                                SSOClassInfo info = new SSOClassInfo();
                                info.classId = jsonObject.optString("classId");
                                info.classCode = jsonObject.optString("classCode");
                                info.className = jsonObject.optString("className");
                                info.gradeCode = jsonObject.optString("gradeCode");
                                info.isChecked = false;
                                list.add(info);
                            }
                        }
                    } else {
                        Logger.logVerbose("SchoolClassParser result is 0");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The DataParseError thrown here is caught at once by the outer handler, so its
                // only visible effect is the stack trace printed just before it.
                throw new DataParseError(e);
            }
        } catch (Throwable e) {
            // errors are swallowed; the classes parsed so far are returned
        }
        return list;
    }

}
