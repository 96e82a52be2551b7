/*
 * Parses a leave statistics response by reading the hw_msgs member as text and letting GsonUtil
 * turn it into a list of LeaveStatus.
 */
package com.ralnodor.hdketang.parser;

import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.entity.LeaveStatus;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.utils.GsonUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 请假统计
 *
 */
public class LeaveStatusListParser implements Parser {
    public List<LeaveStatus> parseLeaveStatuses(String json) throws DataParseError {
        List<LeaveStatus> result = null;
        try {
            JSONObject object = new JSONObject(json);
            // Without hw_msgs the result is null. Only JSONException is caught and rethrown as
            // DataParseError, so runtime exceptions from GsonUtil are not converted here.
            if (object.has("hw_msgs")) {
                result = GsonUtil.fromJson(object.getString("hw_msgs"), new TypeToken<List<LeaveStatus>>() {
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
        return result;
    }

    @Override
    public Object parse(String json) throws DataParseError {
        return parseLeaveStatuses(json);
    }
}
