/*
 * Queues one request for the newest news id of the current user. `ParentFriendNewsIdParser` turns
 * the reply into a String for the listener.
 */
package com.ralnodor.hdketang.api.request;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.parser.ParentFriendNewsIdParser;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.VCRequest;

/**
 * "亲子天地"最新一条资讯的 id, 用于显示更新标记。
 */
@SuppressWarnings("unchecked")
public class ParentFriendApi extends BaseApi {

	public static final String PATH_NEWEST_NEWS_ID = "/news/getNewestNewsId";

	public static void request(Context context, Listener<String> listener, ErrorListener errorListener) {
		VcomApi api = new VcomApi(getUrl(PATH_NEWEST_NEWS_ID));
		// Depends on a logged-in user for `user_id`.
		api.addParams("user_id", getUserId());
		RequestManager.doRequest(BaseApi.<String>newRequest(context, api, listener, errorListener, new ParentFriendNewsIdParser()), context);
	}
}
