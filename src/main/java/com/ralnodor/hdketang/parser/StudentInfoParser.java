/*
 * Reads a student lookup response into a StudentInfo: the result code, an optional error, and from
 * each element of "rtnArray" the student's numbers, card and contact data, name, id and study
 * stage. parse delegates to parseStudentInfo, and JSON failures become DataParseError.
 */
package com.ralnodor.hdketang.parser;

import android.text.TextUtils;

import com.ralnodor.hdketang.entity.StudentInfo;
import com.ralnodor.hdketang.util.Logger;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentInfoParser implements Parser {

    @Override
    public Object parse(String response) throws DataParseError {
        return parseStudentInfo(response);
    }

    public StudentInfo parseStudentInfo(String response) throws DataParseError {

        StudentInfo studentInfo = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A StudentInfo is created for every valid JSON object, so callers get one even when
            // result is 0 or absent; it then holds only the fields that were set.
            studentInfo = new StudentInfo();
            int result = 0;
            if (jsonObject.has("result")) {
                result = jsonObject.getInt("result");
                studentInfo.setResult(result);
            }
            // A missing result counts as 0, and in that case neither the error nor the student
            // data is read.
            if (result != 0) {
                if (jsonObject.has("error")) {
                    studentInfo.setError(jsonObject.getString("error"));
                }
                if (jsonObject.has("rtnArray")) {
                    JSONArray rtnArray = jsonObject.getJSONArray("rtnArray");
                    int rtnArrayLength = rtnArray.length();
                    Logger.logInfo((Object) "");
                    // Every element writes into the same StudentInfo, so when several elements
                    // carry a student or a studyStage, the last one wins for each field it sets.
                    for (int i = 0; i < rtnArrayLength; i++) {
                        JSONObject jsonArrayJSONObject = rtnArray
                                .getJSONObject(i);
                        if (jsonArrayJSONObject.has("student")) {
                            JSONObject student = jsonArrayJSONObject
                                    .getJSONObject("student");
                            if (student.has("studentNumber")) {
                                studentInfo.setStudentNumber(student
                                        .optString("studentNumber"));
                                // studentAccount takes studentNumber first. The "studentAccount"
                                // key is used only when that leaves a value of length 0 after
                                // StringUtil.getNotNullStr.
                                studentInfo.studentAccount = student.optString("studentNumber");
                            }
                            if(StringUtil.getNotNullStr(studentInfo.studentAccount).length()<=0
                                    && student.has("studentAccount")){
                                studentInfo.studentAccount = student.optString("studentAccount");
                            }
                            studentInfo.gradeCode = student.optString("gradeCode");
                            studentInfo.cardType = student.optString("cardType");
                            // A missing or empty cardType defaults to "0"; for example,
                            // {"cardType":""} gives "0".
                            if (TextUtils.isEmpty(studentInfo.cardType)) {
                                studentInfo.cardType = "0";
                            }
                            studentInfo.patCard = student.optString("patCard");
                            studentInfo.concatNumber = student.optString("concatNumber");
                            // The name comes from the lowercase "realname" key.
                            studentInfo.realName = student.optString("realname");
                            studentInfo.studentId = student.optString("studentId");
                        }

                        if (jsonArrayJSONObject.has("studyStage")) {
                            // studyStage may be a JSON null, which getString renders as the text
                            // "null". Such a value skips the stage fields instead of failing in
                            // getJSONObject.
                            if (!"null".equals(jsonArrayJSONObject.getString("studyStage"))) {
                                JSONObject jsonStudyStage = jsonArrayJSONObject.getJSONObject("studyStage");
                                if (jsonStudyStage.has("studyStageCode")) {
                                    studentInfo.studyStageCode = jsonStudyStage.optString("studyStageCode");
                                }
                                if (jsonStudyStage.has("studyStageName")) {
                                    studentInfo.studyStageName = jsonStudyStage.optString("studyStageName");
                                }
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
        return studentInfo;
    }

}
