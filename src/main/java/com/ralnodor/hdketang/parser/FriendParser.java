/*
 * Parses a user profile into a Friend. parse accepts either a wrapper whose "profile" object holds
 * the fields, or the fields at top level, and hands the chosen object to parseFriendObject. That
 * method requires "school_id" and copies the other keys only when they are present. Failures in
 * either step are printed and rethrown as DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.Friend;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONObject;

/**
 * 获取个人信息数据解析
 *
 */
public class FriendParser implements Parser {
    /**
     * Returns null instead of a Friend when "school_id" is absent, so callers must handle a null
     * profile.
     */
    private Friend parseFriendObject(JSONObject jObject) throws DataParseError {
        Friend friend = null;
        try {
            if (jObject.has("school_id")) {
                friend = new Friend();
                friend.setSchool_id(jObject.getString("school_id"));
            } else {
                return null;
            }
            if (jObject.has("user_type")) {
                friend.setType(jObject.getString("user_type"));
            }
            if (jObject.has("id")) {
                friend.setUserId(jObject.getString("id"));
            }
            if (jObject.has("sex")) {
                // The "sex" key fills gender, "name" the register name and "real_name" the real
                // name.
                friend.setGender(jObject.getString("sex"));
            }
            if (jObject.has("real_name")) {
                friend.setRealName(jObject.getString("real_name"));
            }
            if (jObject.has("name")) {
                friend.setRegisterName(jObject.getString("name"));
            }
            if (jObject.has("header_image_url")) {
                friend.setHeader_image_url(jObject
                        .getString("header_image_url"));
            }
            if (jObject.has("sign")) {
                friend.setSign(jObject.getString("sign"));
            }
            if (jObject.has("subject")) {
                // subject is assigned directly as a field, unlike the other values, which go
                // through setters.
                friend.subject=jObject.getString("subject");
            }
            return friend;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
    }
    @Override
    public Friend parse(String jsonString) throws DataParseError {
        try {
            JSONObject jObject = new JSONObject(jsonString);
            // For example, {"profile":{"school_id":"7"}} and {"school_id":"7"} yield the same
            // Friend.
            if (jObject.has("profile")) {
                JSONObject profileJsonObject = jObject
                        .getJSONObject("profile");
                return parseFriendObject(profileJsonObject);
            }else {
                return parseFriendObject(jObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
    }

}
