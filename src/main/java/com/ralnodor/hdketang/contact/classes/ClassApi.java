/*
 * Builds and sends the class-management requests to the tms server. Each public method fills a
 * VcomApi with form parameters, including the current user name, and hands it to RequestManager
 * through BaseApi.newRequest with the shared RESULT_PARSER. The listener receives a
 * CommonResponseResult. Checking its success flag is left to the caller, as ClassPresenter does.
 */
package com.ralnodor.hdketang.contact.classes;

import android.content.Context;

import com.android.volley.Response;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.entity.CommonResponseResult;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.utils.GsonUtil;

/**
 * 班级管理的请求 (tms_url): 老师增减任教班级、学生换班。
 */
public class ClassApi extends BaseApi {

    /**
     * 老师增加 (operType "A") 或去掉 (operType "D") 自己任教的一个班级。
     * 答复 {"success":"1","msg":"..."}; success 不为 "1" 时 msg 为拒绝的说明。
     */
    public static void modifyTeacherClass(Context context, String operType, String schoolId,
            String gradeCode, String classCode, String classId,
            Response.Listener<CommonResponseResult> listener, Response.ErrorListener errorListener) {
        // The endpoint is the string resource passed through getTmsUrl, so the base address is
        // chosen in BaseApi and not here.
        VcomApi request = new VcomApi(getTmsUrl(R.string.url_tms_modifyTeacherClass));
        request.addParams("operType", operType);
        // userName always comes from getUserName, the current account; callers have no way to pass
        // a different user.
        request.addParams("userName", getUserName());
        request.addParams("school_id", schoolId);
        request.addParams("grade_code", gradeCode);
        request.addParams("class_code", classCode);
        request.addParams("class_id", classId);
        RequestManager.doRequest(BaseApi.<CommonResponseResult>newRequest(context, request, listener,
                errorListener, RESULT_PARSER), context);
    }

    /**
     * 学生换班: 把学生账号调到本校的另一个班。答复同 modifyTeacherClass。
     */
    public static void modifyStudentClass(Context context, String studentAccount, String schoolId,
            String gradeCode, String classCode,
            Response.Listener<CommonResponseResult> listener, Response.ErrorListener errorListener) {
        // Unlike the teacher request there is no operType or class_id: the target class is given
        // only by school, grade code and class code.
        VcomApi request = new VcomApi(getTmsUrl(R.string.url_tms_modifyStudentClass));
        request.addParams("userName", getUserName());
        request.addParams("studentAccount", studentAccount);
        request.addParams("school_id", schoolId);
        request.addParams("grade_code", gradeCode);
        request.addParams("class_code", classCode);
        RequestManager.doRequest(BaseApi.<CommonResponseResult>newRequest(context, request, listener,
                errorListener, RESULT_PARSER), context);
    }

    /**
     * Shared by both requests. It turns the raw reply into a CommonResponseResult before any
     * listener sees it.
     */
    private static final Parser<CommonResponseResult> RESULT_PARSER = new Parser<CommonResponseResult>() {
        @Override
        public CommonResponseResult parse(String response) throws com.valrivel.common.exception.DataParseError {
            CommonResponseResult result = GsonUtil.fromJson(response, CommonResponseResult.class);
            // A null result, for example from an empty reply, is raised as DataParseError, so
            // success listeners never receive null; ClassPresenter's listener calls getSuccess
            // without a null check.
            if (result == null) {
                throw new com.valrivel.common.exception.DataParseError("empty answer");
            }
            return result;
        }
    };
}
