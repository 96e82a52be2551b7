/*
 * Wraps school-related server calls in Volley requests sent through RequestManager. Each method
 * builds a VcomApi that holds the URL and parameters, wraps it in a request with a parser that
 * turns the response into an entity, and hands results to the caller's listener or error listener.
 * The class list is queried by the current user name. Student details and buy state send their
 * parameters as one JSON string in a "data" parameter. The English recording upload posts a
 * multipart form.
 */
package com.ralnodor.hdketang.school;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.parser.SchoolClassListParser;
import com.ralnodor.hdketang.parser.StudentInfoParser;
import com.ralnodor.hdketang.parser.UserBuyInfoParser;
import com.ralnodor.hdketang.net.request.SchoolClassRequest;
import com.ralnodor.hdketang.entity.SSOClassInfo;
import com.ralnodor.hdketang.entity.StudentInfo;
import com.ralnodor.hdketang.entity.UserBuyInfo;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.UploadRequest;
import com.valrivel.common.http.request.VCRequest;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SchoolApi extends BaseApi {

    /**
     * Queries the URL from getTmsUrl with queryType "byUserName" and the inherited user name.
     * SchoolClassListParser turns the reply into the list passed to listener.
     */
    public static void getSchoolClasses( Context context,
            final Response.Listener<List<SSOClassInfo>> listener,
            final Response.ErrorListener errorListener) {
        VcomApi request = new VcomApi(
                getTmsUrl(R.string.url_tms_querySchoolClass));
        request.addParams("queryType", "byUserName");
        request.addParams("userName", getUserName());
        SchoolClassRequest gsonRequest = new SchoolClassRequest(context, request, listener,
                errorListener, new SchoolClassListParser());
        RequestManager.doRequest(gsonRequest, context);
    }

    public static void getStudentDetailByParent( Context context,
            String parentAccount, final Response.Listener<StudentInfo> listener,
            final Response.ErrorListener errorListener) {
        VcomApi request = new VcomApi(VcomApi.HttpMethod.GET,
                getSecondaryUrl(R.string.url_student_detail_info));
        // Sent with GET as data={"parentAccount":...,"queryType":"detailByParent"}.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("parentAccount", parentAccount);
            jsonObject.put("queryType", "detailByParent");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.addParams("data", jsonObject.toString());
        VCRequest<StudentInfo> gsonRequest = new VCRequest<StudentInfo>(context, request,
                listener, errorListener, new StudentInfoParser()) {

            @Override
            protected boolean hasError(String jsonString) {
                boolean hasError = false;
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    if (!TextUtils.isEmpty(jsonObject.optString("error"))) {
                        hasError = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return hasError;
            }
        };
        RequestManager.doRequest(gsonRequest, context);
    }

    public static void getBuyState( Context context,
            String username, String studentNumber,
            final Response.Listener<UserBuyInfo> listener,
            final Response.ErrorListener errorListener) {
        VcomApi request = new VcomApi(VcomApi.HttpMethod.GET,
                getSecondaryUrl(R.string.url_query_buy_state));

        // Sent with GET as data={"username":...,"studentNumber":...}; there is no hasError
        // override, so VCRequest's own check applies.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", username);
            jsonObject.put("studentNumber", studentNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.addParams("data", jsonObject.toString());
        VCRequest<UserBuyInfo> gsonRequest = new VCRequest<UserBuyInfo>(context, request,
                listener, errorListener, new UserBuyInfoParser());
        RequestManager.doRequest(gsonRequest, context);
    }

    /**
     * @Title: uploadEnglishRecord
     * @Description: 上传英语跟读录音
     */
    public static void uploadEnglishRecord(Map<String, String> params, Map<String, File> files,
            Response.Listener<String> listener, Response.ErrorListener errorListener) throws VolleyError {
        // LOW priority lets Volley serve requests of higher priority queued at the same time
        // first.
        UploadRequest request = new UploadRequest(getUploadUrl(R.string.url_upload_english_record),
                listener, errorListener) {
            @Override
            public Request.Priority getPriority() {
                return Request.Priority.LOW;
            }
        };
        // 参数
        if (params != null && params.size() > 0) {
            // Each entry becomes one multipart text field; a null or empty map adds no fields.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                request.addMultipartParam(entry.getKey(), entry.getValue());
            }
        }
        // 添加文件
        if (files != null && files.size() > 0) {
            // Every file is sent under the same field name "filename", and the map keys are not
            // sent.
            for (Map.Entry<String, File> entry : files.entrySet()) {
                File file = entry.getValue();
                if (file == null || !file.exists() || file.length() <= 0) {
                    // Thrown before the request is queued, so one missing or empty file stops the
                    // whole upload, including files already added.
                    throw new VolleyError("音频文件不存在");
                }
                request.addFile("filename", file);
            }
        }
        // Queued without a context, unlike the other requests in this class.
        RequestManager.doRequest(request);
    }
}
