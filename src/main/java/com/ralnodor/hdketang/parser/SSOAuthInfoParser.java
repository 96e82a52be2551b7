/*
 * Turns the SSO login response into an SSOAuthInfo. It first reads the top-level flags and token,
 * then takes from the optional "user" object the school classes, head photo, school, area and
 * registration flag. parse delegates to parseSSOAuthInfo, and any exception, including a class
 * entry missing a required key, becomes DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.AreaInfoEntity;
import com.ralnodor.hdketang.entity.SSOAuthInfo;
import com.ralnodor.hdketang.entity.SSOClassInfo;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * sso帐号登陆认证返回后解析
 */
public class SSOAuthInfoParser implements Parser {
    public SSOAuthInfoParser() {
    }

    @Override
    public Object parse(String response) throws DataParseError {
        return parseSSOAuthInfo(response);
    }

    public SSOAuthInfo parseSSOAuthInfo(String response)
            throws DataParseError {
        SSOAuthInfo authInfo = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject != null) {
                // An SSOAuthInfo is returned for any valid JSON object, and missing top-level keys
                // become empty strings through optString.
                authInfo = new SSOAuthInfo();
                // The error field is read from the "authInfo" key, and the "ut" token is stored
                // both as ut and as cookie.
                authInfo.setError(jsonObject.optString("authInfo"));
                authInfo.setAuthFlg(jsonObject.optString("authFlg"));
                authInfo.setUt(jsonObject.optString("ut"));
                authInfo.setCookie(jsonObject.optString("ut"));

                JSONObject jsonUserObject = jsonObject
                        .optJSONObject("user");
                if (jsonUserObject != null) {
                    if (jsonUserObject.has("schoolClasses")) {
                        // The loop uses getString, so each class entry must carry classId,
                        // className, classCode and gradeCode or the whole parse fails. Classes
                        // keep array order.
                        authInfo.schoolClasses = new ArrayList<SSOClassInfo>();
                        JSONArray jsonArray = jsonUserObject
                                .getJSONArray("schoolClasses");
                        int jsonCount = jsonArray.length();
                        for (int i = 0; i < jsonCount; i++) {
                            SSOClassInfo classInfo = new SSOClassInfo();
                            JSONObject schoolClass = jsonArray.getJSONObject(i);
                            classInfo.classId = schoolClass
                                    .getString("classId");
                            classInfo.className = schoolClass
                                    .getString("className");
                            classInfo.classCode = schoolClass
                                    .getString("classCode");
                            classInfo.gradeCode = schoolClass
                                    .getString("gradeCode");
                            authInfo.schoolClasses.add(classInfo);
                        }

                        // headPhoto is read only when "schoolClasses" is present, so a user object
                        // without classes leaves it unset.
                        authInfo.headPhoto = jsonUserObject
                                .optString("headPhoto");
                    }
                    // A present "school" or "area" value must be an object, because getJSONObject
                    // throws otherwise. Their inner fields use optString and default to empty
                    // strings.
                    if (jsonUserObject.has("school")) {
                        JSONObject schoolObject = jsonUserObject
                                .getJSONObject("school");

                        authInfo.setSchoolName(schoolObject
                                .optString("schoolName"));
                        authInfo.setSchoolId(schoolObject
                                .optString("schoolId"));

                    }
                    if (jsonUserObject.has("area")) {
                        JSONObject areaJsonObject = jsonUserObject.getJSONObject("area");
                        AreaInfoEntity userAreaInfo = new AreaInfoEntity();
                        userAreaInfo.areaCode = areaJsonObject.optString("areaCode");
                        userAreaInfo.areaId = areaJsonObject.optString("areaId");
                        userAreaInfo.areaname = areaJsonObject.optString("areaname");
                        userAreaInfo.fid = areaJsonObject.optString("fid");
                        userAreaInfo.fullname = areaJsonObject.optString("fullname");
                        userAreaInfo.isNode = areaJsonObject.optString("isNode");
                        userAreaInfo.levelFlg = areaJsonObject.optString("levelFlg");

                        authInfo.setAreaInfo(userAreaInfo);
                    }

                    // regFlg is set for any user object, with an empty string when the key is
                    // absent.
                    authInfo.setRegFlg(jsonUserObject.optString("regFlg"));

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
        return authInfo;
    }
}
