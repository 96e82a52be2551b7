/*
 * Queues one request for the advertisement, identifying the local version, the user type, the
 * school and the area of the current user. The reply is parsed into `AdvertisingInfo` by
 * `AdvertisingInfoParser`.
 */
package com.ralnodor.hdketang.api.request;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.entity.AdvertisingInfo;
import com.ralnodor.hdketang.parser.AdvertisingInfoParser;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.VCRequest;

/**
 * 教学应用页的广告。version 为本地已有广告的版本号 ("0" 表示没有), 服务器据此决定是否返回新内容。
 */
@SuppressWarnings("unchecked")
public class AdvertisingApi extends BaseApi {

	public static final String PATH_ADVERTISING = "/advertising/getAdvertising";

	public static void request(Context context, String version, Listener<AdvertisingInfo> listener,
			ErrorListener errorListener) {
		VcomApi api = new VcomApi(getUrl(PATH_ADVERTISING));
		// The server's field is `ads_no`; it carries the caller's version string.
		api.addParams("ads_no", version);
		api.addParams("user_type", getUserType());
		api.addParams("school_id", getSchoolId());
		// With no current user the area id is sent as null instead of failing.
		api.addParams("area_id", getCurrentUser() == null ? null : getCurrentUser().getArea_id());
		RequestManager.doRequest(BaseApi.<AdvertisingInfo>newRequest(context, api, listener, errorListener, new AdvertisingInfoParser()), context);
	}
}
