/*
 * Reads online-homework statistics: submitted and published counts, average duration in seconds
 * and the homework name, each copied only when its key exists. Integer values go through
 * DateUtil2.valueOf before being stored, and JSONException is converted to DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.HWOnlineNewContent;
import com.ralnodor.hdketang.util.DateUtil2;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineHomeworkParser implements Parser {

    @Override
    public Object parse(String object) throws DataParseError {
        return parseOnlineHomework(object);
    }

    public HWOnlineNewContent parseOnlineHomework(String jsonString) throws DataParseError {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            HWOnlineNewContent onlineHomework = null;
            // The HWOnlineNewContent is created only under this key; a response carrying none of
            // the four keys yields null.
            if (jsonObject.has("numsubmitted")) {
                onlineHomework = new HWOnlineNewContent();
                onlineHomework.setNumsubmitted(DateUtil2.valueOf(jsonObject.getInt("numsubmitted")));
            }
            if (jsonObject.has("tnumpublished")) {
                onlineHomework.setTnumpublished(DateUtil2.valueOf(jsonObject.getInt("tnumpublished")));
            }
            if (jsonObject.has("avgDurationSec")) {
                onlineHomework.setAvgDuration(DateUtil2.valueOf(jsonObject.getInt("avgDurationSec")));
            }
            if (jsonObject.has("homeworkName")) {
                onlineHomework.setHomeworkName(jsonObject.getString("homeworkName"));
            }

            return onlineHomework;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
    }
}
