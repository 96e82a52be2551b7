/*
 * Turns a Volley error into text for the user. getErrorMessage checks the error's class in order,
 * and the first match wins. Most kinds map to a string resource. A ParseError whose body holds a
 * top-level "error" object shows that object's message. An ApiError holds the raw body, which is
 * parsed with Gson into ErrorBean and mapped by error_code.
 */
package com.valrivel.lbs.http;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ralnodor.hdketang.R;
import com.valrivel.common.exception.DBError;
import com.valrivel.lbs.datafactory.bean.ErrorBean;

import org.json.JSONObject;

public class ErrorHelper {

    public static String getErrorMessage(Context context, VolleyError error) {
        // Stays empty only when a helper below returns empty, for example when a server body
        // cannot be parsed.
        String errorMsg = "";
        if (error instanceof TimeoutError) {
            errorMsg = context.getResources().getString(R.string.time_out);
        } else if (error instanceof AuthFailureError) {
            errorMsg = context.getResources().getString(R.string.auth_error);
        } else if (error instanceof ServerError) {
            errorMsg = context.getResources().getString(R.string.server_down);
        } else if (error instanceof NetworkError) {
            errorMsg = context.getResources().getString(R.string.no_internet);
        } else if (error instanceof NoConnectionError) {
            errorMsg = context.getResources().getString(R.string.no_internet);
        } else if (error instanceof ParseError) {    //服务器返回了错误数据
            if (hasJsonError(error.networkResponse)) {      //此处检查返回的json中是否有error
                errorMsg = getBusinessErrorMessage(error.networkResponse);
            } else {
                errorMsg = context.getResources().getString(R.string.parse_error);
            }
        } else if (error instanceof DBError) { //本地数据库错误
            errorMsg = context.getResources().getString(R.string.db_error);
        } else if (error instanceof ApiError) { //服务器返回了错误code
            // An ApiError built by LbsRequest has the whole response body as its message, which is
            // parsed here as JSON.
            errorMsg = getServerErrorMessage(context, error.getMessage());
        } else {
            errorMsg = context.getResources().getString(R.string.unknow_error);
        }
        return errorMsg;
    }

    // 解析服务端返回的错误描述
    private static String getServerErrorMessage(Context context, String jsonText) {

        ErrorBean error = null;
        Gson gson = new Gson();
        try {
            // A null jsonText makes Gson return null, and malformed JSON is caught; both leave
            // error null, so the result is "".
            error = gson.fromJson(jsonText, ErrorBean.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        String strError = "";
        if (error != null) {
            // Two codes map to local strings; any other code shows the server's text and code,
            // e.g. message "x" with code 30005 gives "x:30005".
            switch (error.getError_code()) {
                case 20001:
                    strError = context.getResources().getString(R.string.location_info_null);
                    break;
                case 20002:
                    strError = context.getResources().getString(R.string.monitor_info_null);
                    break;
                default:
                    strError = error.getError_msg() + ":" + error.getError_code();
                    break;
            }
        }
        return strError;
    }

    // 得到客户端解析服务器返回的业务逻辑数据错误描述
    protected static String getBusinessErrorMessage(NetworkResponse networkResponse) {
        String message = "";
        try {
            String json = new String(
                    networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
            JSONObject jObj = new JSONObject(json);
            JSONObject errorObj = jObj.optJSONObject("error");
            // If "error" is absent or is not an object, errorObj is null and the call throws; the
            // catch below then leaves message as "".
            int code = errorObj.optInt("code");
            Log.d("debug", "code: " + code);
            // Has only a default branch, so every code shows the server-supplied "message".
            switch (code) {
                default:
                    message = errorObj.optString("message");
            }
        } catch (Exception e) {
            e.printStackTrace();
            VolleyLog.e("解析业务信息错误");
        }
        return message;
    }

    /**
     * True only when the body decodes and parses as a JSON object with a top-level "error" key; a
     * null response, bad charset or non-JSON body gives false.
     */
    private static boolean hasJsonError(NetworkResponse networkResponse) {
        boolean hasJsonError = false;
        if (networkResponse != null) {
            try {
                String json = new String(
                        networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
                JSONObject jObj = new JSONObject(json);
                if (jObj.has("error")) {
                    hasJsonError = true;
                }
            } catch (Exception e) {

            }
        }
        return hasJsonError;
    }
}
