/*
 * Builds an HWContent for a student's homework item from the nested "json_text" object, reading
 * the stored student record and the current user through the application context. The attachment
 * URL is extended with the student account, and for a non-student user also with that user's
 * register name. Missing json_text keys yield "" or 0 through the opt getters, and a missing
 * json_text leaves only the defaults.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.database.StudentInfoDao;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.util.CourseSubjects;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONObject;

public class StudentHomeworkParser implements Parser {

    @Override
    public Object parse(String object) throws DataParseError {
        return parseStudentHomework(object);
    }

    public HWContent parseStudentHomework(String jsonString) throws DataParseError {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            HWContent homeworkContent = new HWContent();
            homeworkContent.is_read = 0;
            homeworkContent.is_come = 1;
            // The student record is loaded before json_text is checked, so the lookup happens even
            // for empty items; an exception here, such as from a null record, is wrapped as
            // DataParseError.
            String studentAccount = StudentInfoDao.getInstance().loadStudentInfo(UxinApplication.getContext()).studentAccount;
            JSONObject object = jsonObject.optJSONObject("json_text");

            if (object != null) {
                homeworkContent.text = object.optString("NAME");
                homeworkContent.subject = CourseSubjects.getIdByName(object.optString("COURSENAME"));
                homeworkContent.batch_id = object.optString("BATCHID");
                // This plain URL is overwritten in both branches below.
                homeworkContent.attach_json =  object.optString("URL");
                // e.g. URL "x?a=1" with account s1 gives "x?a=1&studentId=s1" for a student user,
                // and the same plus "&parentId=" and the user's register name otherwise.
                if(UserDbUtil.getCurrentUser(UxinApplication.getContext()).isStudent()) {
                    homeworkContent.attach_json = object.optString("URL") + "&studentId=" + studentAccount;
                } else {
                    homeworkContent.attach_json = object.optString("URL") + "&studentId=" + studentAccount + "&parentId=" + UserDbUtil.getCurrentUser(UxinApplication.getContext()).getRegisterName();
                }
                homeworkContent.send_info_json = object.optString("ENDTIME");
                homeworkContent.submit_num = object.optInt("NUMSUBMITTED");
                homeworkContent.total_num = object.optInt("TNUMPUBLISHED");
                // QNUM becomes the group id, falling back to "0" when the key is absent.
                if(object.has("QNUM")){
                    homeworkContent.group_id = object.getString("QNUM");
                }else {
                    homeworkContent.group_id = "0";
                }

            }
            return homeworkContent;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
    }
}
