/*
 * Builds an HWContent for a homework item from a response whose details sit in a nested
 * "json_text" object, while the batch id is read from the top level. Fields use opt getters, so
 * missing keys give "" or 0 rather than failing; if json_text itself is absent only the defaults
 * and batch id are set. The attachment URL is extended with the student account from UserCache.
 */
package com.ralnodor.hdketang.parser;

import android.text.TextUtils;

import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.util.CourseSubjects;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.UserCache;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONObject;

public class HomeworkContentParser implements Parser {

    @Override
    public Object parse(String object) throws DataParseError {
        return parseHomeworkContent(object);
    }

    public HWContent parseHomeworkContent(String jsonString) throws DataParseError {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            HWContent teacherhomework = new HWContent();
            // Starts unread with is_come 1; is_read is switched to 1 below once the item counts as
            // submitted.
            teacherhomework.is_read = 0;
            teacherhomework.is_come = 1;

            teacherhomework.batch_id = jsonObject.optString("batchid");

            JSONObject object = jsonObject.optJSONObject("json_text");
            if (object != null) {
                teacherhomework.text = object.optString("NAME");
                teacherhomework.subject = CourseSubjects.getIdByName(object.optString("COURSENAME"));
                teacherhomework.attach_json = object.optString("URL") + "&studentId=" + UserCache.getStudentAccount();
                // STATE feeds both is_submit and is_correct; any positive STATE collapses
                // is_submit to 1 and marks the item read while is_correct keeps the raw value,
                // e.g. STATE 2 gives is_submit 1, is_correct 2, is_read 1.
                teacherhomework.is_submit = object.optInt("STATE");
                teacherhomework.is_correct = object.optInt("STATE");
                if (teacherhomework.is_submit > 0) {
                    teacherhomework.is_read = 1;
                    teacherhomework.is_submit = 1;
                }
                // A missing ENDTIME key and an empty ENDTIME value both end up as an empty
                // send_info_json.
                if (!(object.has("ENDTIME") && !TextUtils.isEmpty(object.optString("ENDTIME")))) {
                    teacherhomework.send_info_json = "";
                } else {
                    teacherhomework.send_info_json = object.optString("ENDTIME");
                }

                teacherhomework.receiver_type = object.optInt("COMMENTSTATE");
                // The answer duration arrives as a string and is converted with a fallback
                // argument of 0.
                teacherhomework.cost_time = DateUtil2.toIntOrDefault(object.optString("DURATIONANSWER"), 0);
                teacherhomework.submit_num = object.optInt("NUMSUBMITTED");
                teacherhomework.total_num = object.optInt("TNUMPUBLISHED");
                // QNUM goes into group_id; without the key the group id falls back to "0".
                if(object.has("QNUM")){
                    teacherhomework.group_id = object.getString("QNUM");
                }else {
                    teacherhomework.group_id = "0";
                }
            }

            return teacherhomework;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
    }
}
