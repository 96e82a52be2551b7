/*
 * Queues resource-description lookups on the current server area, by resource code or by resource
 * id. Both are parsed from XML into `ResDescription` by `ResDescriptionXmlParser`. `loadResource`
 * is another name for `requestResource`.
 */
package com.ralnodor.hdketang.api.resource;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.entity.ResDescription;
import com.ralnodor.hdketang.parser.ResDescriptionXmlParser;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.VCRequest;

/**
 * 资源平台的资源描述 (XML, 含 res_list 的文件地址与类型), 推荐与收藏据此打开资源。
 */
@SuppressWarnings("unchecked")
public class ResourceOpener extends BaseApi {

	/**
	 * Two endpoints: one keyed by resource code and type, the other by resource id.
	 */
	public static final String PATH_RESOURCE_BY_RCODE = "/resource/getResourceByRcode";
	public static final String PATH_RESOURCE_BY_ID = "/resource/getResourceById";

	/**
	 * 按资源编码取资源描述。
	 *
	 * @param rsType   资源类型
	 * @param rcode    资源编码
	 * @param userName 资源所属 (推荐人) 的用户名
	 */
	public static void requestResource(Context context, Integer rsType, String rcode, String userName,
			Listener<ResDescription> listener, ErrorListener errorListener) {
		VcomApi api = new VcomApi(getUrl(PATH_RESOURCE_BY_RCODE));
		// `rsType` is an Integer and is passed through as given, even when null.
		api.addParams("rs_type", rsType);
		api.addParams("rcode", rcode);
		api.addParams("user_name", userName);
		RequestManager.doRequest(BaseApi.<ResDescription>newRequest(context, api, listener, errorListener, new ResDescriptionXmlParser()), context);
	}

	/**
	 * Identical to `requestResource`, with the same parameters and order.
	 */
	public static void loadResource(Context context, Integer rsType, String rcode, String userName,
			Listener<ResDescription> listener, ErrorListener errorListener) {
		requestResource(context, rsType, rcode, userName, listener, errorListener);
	}

	/** 按资源 id (网上收藏) 取资源描述 */
	public static void loadDescription(Context context, String resId, Listener<ResDescription> listener,
			ErrorListener errorListener) {
		VcomApi api = new VcomApi(getUrl(PATH_RESOURCE_BY_ID));
		api.addParams("res_id", resId);
		// The user name here is the logged-in user's, not a caller-supplied owner as in
		// `requestResource`.
		api.addParams("user_name", getUserName());
		RequestManager.doRequest(BaseApi.<ResDescription>newRequest(context, api, listener, errorListener, new ResDescriptionXmlParser()), context);
	}
}
