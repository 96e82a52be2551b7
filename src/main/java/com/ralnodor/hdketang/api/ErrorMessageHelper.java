/*
 * Turns a failed request into the text shown to the user. `getErrorMessage` tests the error type
 * in a fixed order, and the first match wins. For server and parse failures it first calls
 * `serverMessage`, which reads the explanation the server put in the response body; the stored
 * string resource is used only when that gives nothing. `getMessage` is the same call under a
 * second name.
 */
package com.ralnodor.hdketang.api;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ralnodor.hdketang.R;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.exception.DataParseError;

import org.json.JSONObject;

/**
 * 把请求错误 (VolleyError 的各种类型) 转成给用户看的提示:
 * 超时 → time_out; 无网络/连不上 → no_internet; 认证失败 → auth_error;
 * 服务器错误 → 服务器返回的错误说明, 没有时 server_down; 返回数据无法解析 → parse_error;
 * 本地数据库错误 → db_error; 其它带说明的错误 → 该说明; 其余 → unknow_error。
 */
public class ErrorMessageHelper {

	/**
	 * A null error matches none of the type tests or the `!= null` check below, so it ends at
	 * `unknow_error`.
	 */
	public String getErrorMessage(Context context, VolleyError error) {
		if (error instanceof TimeoutError) {
			return context.getString(R.string.time_out);
		}
		// Both Volley connection types share one prompt, so a missing network and a refused
		// connection look the same to the user.
		if (error instanceof NoConnectionError || error instanceof NetworkError) {
			return context.getString(R.string.no_internet);
		}
		if (error instanceof AuthFailureError) {
			return context.getString(R.string.auth_error);
		}
		// The server's own wording is preferred, for example `{"msg":"account locked"}` gives
		// "account locked", and `server_down` is used only when the body has no readable
		// explanation.
		if (error instanceof ServerError) {
			String serverMessage = serverMessage(error.networkResponse);
			return TextUtils.isEmpty(serverMessage) ? context.getString(R.string.server_down) : serverMessage;
		}
		// A parse failure still checks the body, because a body that parses as JSON with a message
		// key explains the failure better than `parse_error`.
		if (error instanceof ParseError || error instanceof DataParseError) {
			String serverMessage = serverMessage(error.networkResponse);
			return TextUtils.isEmpty(serverMessage) ? context.getString(R.string.parse_error) : serverMessage;
		}
		if (error instanceof DBError) {
			return context.getString(R.string.db_error);
		}
		// Any other error type shows its own message text when it has one.
		if (error != null && !TextUtils.isEmpty(error.getMessage())) {
			return error.getMessage();
		}
		return context.getString(R.string.unknow_error);
	}

	/**
	 * Same result as `getErrorMessage`; it takes no separate path.
	 */
	public String getMessage(Context context, VolleyError error) {
		return getErrorMessage(context, error);
	}

	/**
	 * 服务器在返回体中给出的错误说明: {"message":..} / {"msg":..} / {"error_msg":..} /
	 * {"error":"说明"} / {"error":{"message":..}}。没有或无法读取时返回 null。
	 */
	static String serverMessage(NetworkResponse response) {
		// A missing response or an empty body has nothing to read, so this returns null and the
		// caller falls back to a string resource.
		if (response == null || response.data == null || response.data.length == 0) {
			return null;
		}
		try {
			// The charset comes from the response headers, and UTF-8 is used when they name none.
			String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			JSONObject json = new JSONObject(body);
			// "error" is checked before the top-level keys, so `{"error":"bad","message":"x"}`
			// gives "bad"; an "error" object without a non-empty "message" falls through to the
			// key loop.
			Object error = json.opt("error");
			if (error instanceof JSONObject) {
				String m = ((JSONObject) error).optString("message", null);
				if (!TextUtils.isEmpty(m)) {
					return m;
				}
			} else if (error instanceof String && !TextUtils.isEmpty((String) error)) {
				return (String) error;
			}
			// Keys are tried in this order and the first non-empty value wins:
			// `{"msg":"a","error_msg":"b"}` gives "a".
			for (String key : new String[] { "message", "msg", "error_msg" }) {
				String m = json.optString(key, null);
				if (!TextUtils.isEmpty(m)) {
					return m;
				}
			}
		} catch (Exception e) {
			// 不是 JSON
		}
		// Reached both for a JSON body without a usable key and for a body that is not JSON at
		// all.
		return null;
	}
}
