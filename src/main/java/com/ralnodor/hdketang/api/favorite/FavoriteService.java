/*
 * Queues the online-favorites requests on the current server area. A list page is parsed by
 * `FavoriteListParser`, and a delete result by `FavoriteDeleteResultParser`. Neither method sets
 * `time_out`, unlike the account and card calls.
 */
package com.ralnodor.hdketang.api.favorite;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.entity.CommonResponseResult;
import com.ralnodor.hdketang.entity.FavoriteOnline;
import com.ralnodor.hdketang.parser.FavoriteDeleteResultParser;
import com.ralnodor.hdketang.parser.FavoriteListParser;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.VCRequest;

import java.util.List;

/**
 * 网上收藏: 分页查询与删除。
 */
@SuppressWarnings("unchecked")
public class FavoriteService extends BaseApi {

	/**
	 * Relative paths, joined to the current area by `getUrl`.
	 */
	public static final String PATH_FAVORITE_LIST = "/favorite/queryFavorites";
	public static final String PATH_FAVORITE_DELETE = "/favorite/deleteFavorite";

	/**
	 * @param userName 用户名
	 * @param appType  应用类型
	 * @param page     页码 (从 1 开始)
	 * @param pageSize 每页条数
	 * @param resType  资源类型
	 */
	public static void loadFavorites(Context context, String userName, int appType, int page, int pageSize,
			int resType, Listener<List<FavoriteOnline>> listener, ErrorListener errorListener) {
		// The user name comes from the caller here, while `deleteFavorite` uses the logged-in
		// user's name.
		VcomApi api = new VcomApi(getUrl(PATH_FAVORITE_LIST));
		api.addParams("user_name", userName);
		api.addParams("app_type", appType);
		api.addParams("page", page);
		api.addParams("page_size", pageSize);
		api.addParams("res_type", resType);
		RequestManager.doRequest(BaseApi.<List<FavoriteOnline>>newRequest(context, api, listener, errorListener, new FavoriteListParser()), context);
	}

	public static void deleteFavorite(Context context, String favoriteId, Listener<CommonResponseResult> listener,
			ErrorListener errorListener) {
		VcomApi api = new VcomApi(getUrl(PATH_FAVORITE_DELETE));
		// The favorite to delete is identified only by its id, together with the current user's
		// name.
		api.addParams("user_name", getUserName());
		api.addParams("favorite_id", favoriteId);
		RequestManager.doRequest(BaseApi.<CommonResponseResult>newRequest(context, api, listener, errorListener, new FavoriteDeleteResultParser()), context);
	}
}
