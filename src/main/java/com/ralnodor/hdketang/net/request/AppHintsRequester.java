/*
 * Asks the server for the interface hint texts for the current user. send posts the user id, user
 * type and device type to the hints path and queues a VCRequest whose AppHintsParser produces an
 * AppHintsEntity.
 */
package com.ralnodor.hdketang.net.request;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.entity.AppHintsEntity;
import com.ralnodor.hdketang.parser.AppHintsParser;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.VCRequest;

/**
 * 服务器下发的界面提示语 (转班/转校提示、换卡换号提示等), 结果为 AppHintsEntity。
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class AppHintsRequester extends BaseApi {

	public static final String PATH_APP_HINTS = "/user/getAppHints";

	// The listener parameter is raw and is cast without a check, so callers must pass one that
	// accepts AppHintsEntity. A listener of any other type fails only when the result is
	// delivered.
	public static void send(Context context, Listener listener, ErrorListener errorListener) {
		VcomApi api = new VcomApi(getUrl(PATH_APP_HINTS));
		api.addParams("user_id", getUserId());
		api.addParams("user_type", getUserType());
		api.addParams("device_type", getDeviceType());
		RequestManager.doRequest(new VCRequest<AppHintsEntity>(context, api, (Listener<AppHintsEntity>) listener,
				errorListener, new AppHintsParser()), context);
	}
}
