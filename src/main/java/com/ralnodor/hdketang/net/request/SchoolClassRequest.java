/*
 * A VCRequest for the school's class list that changes only how errors are detected. A body that
 * is a JSON object with a non-empty "error" counts as a failure. Everything else, including
 * parsing with SchoolClassListParser, is left to VCRequest.
 */
package com.ralnodor.hdketang.net.request;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.ralnodor.hdketang.entity.SSOClassInfo;
import com.ralnodor.hdketang.parser.SchoolClassListParser;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.VCRequest;

import org.json.JSONObject;

import java.util.List;

/**
 * 教务系统的学校班级列表请求。返回体带非空 "error" 时按错误处理, 错误说明交给错误回调。
 */
@SuppressWarnings("unchecked")
public class SchoolClassRequest extends VCRequest<List<SSOClassInfo>> {

	public SchoolClassRequest(Context context, VcomApi api, Listener<List<SSOClassInfo>> listener,
			ErrorListener errorListener, SchoolClassListParser parser) {
		super(context, api, listener, errorListener, parser);
	}

	@Override
	protected boolean hasError(String result) {
		// For example, {"error":"x"} gives true, while {"error":""} or a body without the key
		// gives false. A body that is not a JSON object throws, counts as no error, and goes on to
		// the parser.
		try {
			JSONObject json = new JSONObject(result);
			return !TextUtils.isEmpty(json.optString("error"));
		} catch (Exception e) {
			return false;
		}
	}
}
