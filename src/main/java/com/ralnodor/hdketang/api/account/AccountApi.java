/*
 * Builds and queues the account requests: the server-area list, identities linked to an account,
 * login, user profiles, avatar and profile changes. Each method fills a `VcomApi` with URL,
 * timeout and form parameters, then wraps it in a request with a parser or as plain text and hands
 * it to `RequestManager`. The optional `LocalProcessor` is attached to the request so parsed
 * results are saved before the listener is called. Only the server-area list uses a complete
 * address; the other methods build theirs with `getUrl`. Avatar and profile updates also carry the
 * base parameters and the current user's id. `uploadedPath` pulls a file address out of an upload
 * response for the avatar call.
 */
package com.ralnodor.hdketang.api.account;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.database.AppDatabase;
import com.ralnodor.hdketang.entity.Domain;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.parser.FriendListParser;
import com.ralnodor.hdketang.parser.FriendParser;
import com.ralnodor.hdketang.parser.UserParser;
import com.ralnodor.hdketang.util.AppConfig;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.http.request.TextReqest;
import com.valrivel.common.http.request.VCRequest;

import org.json.JSONObject;

import java.util.List;

/**
 * 账号相关接口: 服务区列表、关联账号、登录、用户资料、头像与昵称。
 * <p>
 * 服务区列表在登录前取得, 不属于任何服务区, 地址为完整地址 R.string.url_domain_list; 其余接口在
 * 当前服务区的 api_url 上 (R.string.url_login、url_relation_accounts、url_user_profile_forYjt)。
 * 返回体带 "error" 的答复 (如密码错误) 交给 errorListener, 提示取自返回体。
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class AccountApi extends BaseApi {

	// Paths are relative and are joined to the current server area by `getUrl`, so these calls
	// need a logged-in area.
	public static final String PATH_UPDATE_HEADER = "/user/updateHeaderImage";
	public static final String PATH_UPDATE_PROFILE = "/user/updateUserProfile";

	// In milliseconds: 30 * 1000 = 30000, that is, 30 seconds for every request built here.
	public static final int TIMEOUT = 30 * 1000;

	// ------------------------------------------------------------------ 服务区

	public static void loadDomains(Context context, Listener<List<Domain>> listener, ErrorListener errorListener) {
		// Built with an explicit GET and the full resource address rather than `getUrl`, because
		// this runs before any server area is chosen.
		VcomApi api = new VcomApi(VcomApi.HttpMethod.GET, context.getString(R.string.url_domain_list));
		api.time_out = TIMEOUT;
		RequestManager.doRequest(BaseApi.<List<Domain>>newRequest(context, api, listener, errorListener, new DomainListParser()), context);
	}

	public static void requestDomains(Context context, Listener<List<Domain>> listener, ErrorListener errorListener) {
		loadDomains(context, listener, errorListener);
	}

	// ------------------------------------------------------------------ 登录

	/**
	 * 一个手机号/账号下的全部身份 (家长可关联多个孩子)。返回体中 users_profile 为列表。
	 */
	public static void loadRelationAccounts(Context context, String account, Listener<List<Friend>> listener,
			ErrorListener errorListener, LocalProcessor<List<Friend>> localProcessor) {
		// The account may resolve to several identities, so `FriendListParser` returns a list, one
		// entry per linked user.
		VcomApi api = new VcomApi(getUrl(R.string.url_relation_accounts));
		api.time_out = TIMEOUT;
		api.addParams("account", account);
		api.addParams("device_type", getDeviceType());
		VCRequest<List<Friend>> request = BaseApi.<List<Friend>>newRequest(context, api, listener, errorListener, new FriendListParser());
		request.setLocalProccessor(localProcessor);
		RequestManager.doRequest(request, context);
	}

	/**
	 * 用户名密码登录。localProcessor 在主线程回调前保存用户 (含密码与服务区);
	 * 保存后关闭已打开的数据库, 下次打开登录用户自己的 (见 OrmHelper)。
	 */
	public static void login(Context context, String userName, String password, Listener<User> listener,
			ErrorListener errorListener, final LocalProcessor<User> localProcessor) {
		// The password, device identity, app version code and a time value all go in the form with
		// the user name.
		VcomApi api = new VcomApi(getUrl(R.string.url_login));
		api.time_out = TIMEOUT;
		api.addParams("user_name", userName);
		api.addParams("user_password", password);
		api.addParams("device_type", getDeviceType());
		api.addParams("device_identifier", getDeviceIdentifier());
		api.addParams("version", String.valueOf(AppConfig.versionCode));
		api.addParams("time", getTime());
		VCRequest<User> request = BaseApi.<User>newRequest(context, api, listener, errorListener, new UserParser());
		// The caller's processor is wrapped so that releasing the open database always follows the
		// save; the save therefore finishes before that database is closed.
		request.setLocalProccessor(new LocalProcessor<User>() {
			@Override
			public void save2Local(Context ctx, User user) throws DBError {
				localProcessor.save2Local(ctx, user);
				AppDatabase.getInstance(ctx).release(ctx);
			}
		});
		RequestManager.doRequest(request, context);
	}

	/** 切换身份时用保存的账号密码重新登录 (登录时关闭上一个用户的数据库) */
	public static void loginWithCredentials(Context context, String userName, String password,
			Listener<User> listener, ErrorListener errorListener, LocalProcessor<User> localProcessor) {
		login(context, userName, password, listener, errorListener, localProcessor);
	}

	// ------------------------------------------------------------------ 用户资料

	/** 某个用户 (联系人) 的资料 */
	public static void fetchUserInfo(Context context, String userId, Listener listener, ErrorListener errorListener,
			LocalProcessor localProcessor) {
		// The user id selects whose profile is fetched. The raw `Listener` and `LocalProcessor`
		// are cast to the `Friend` type expected by `FriendParser`.
		VcomApi api = new VcomApi(getUrl(R.string.url_user_profile_forYjt));
		api.time_out = TIMEOUT;
		api.addParams("user_id", userId);
		VCRequest<Friend> request = BaseApi.<Friend>newRequest(context, api, (Listener<Friend>) listener, errorListener, new FriendParser());
		request.setLocalProccessor((LocalProcessor<Friend>) localProcessor);
		RequestManager.doRequest(request, context);
	}

	public static void requestUserInfo(Context context, String userId, Listener listener, ErrorListener errorListener,
			LocalProcessor localProcessor) {
		fetchUserInfo(context, userId, listener, errorListener, localProcessor);
	}

	/**
	 * 头像上传后把文件地址设为头像; 返回体 (用户资料 JSON) 原样交给 listener。
	 * uploadResult 为上传接口的返回: 带 path/url/file_path 的 JSON, 或地址本身。
	 */
	public static void updateHeaderImage(Context context, String uploadResult, Listener<String> listener,
			ErrorListener errorListener) {
		// The response is not parsed; `TextReqest` hands the raw body to the listener.
		VcomApi api = new VcomApi(getUrl(PATH_UPDATE_HEADER));
		api.time_out = TIMEOUT;
		addBaseParams(api);
		api.addParams("user_id", getUserId());
		// The upload response is reduced to one address first, see `uploadedPath`.
		api.addParams("header_image_url", uploadedPath(uploadResult));
		RequestManager.doRequest(new TextReqest(context, api, listener, errorListener), context);
	}

	/** 修改资料的一项: field 为资料的字段名 (nick_name, sign …) */
	public static void updateUserInfo(Context context, String field, String value, Listener<User> listener,
			ErrorListener errorListener, LocalProcessor<User> localProcessor) {
		VcomApi api = new VcomApi(getUrl(PATH_UPDATE_PROFILE));
		api.time_out = TIMEOUT;
		addBaseParams(api);
		api.addParams("user_id", getUserId());
		// The field name itself is the form key, so `updateUserInfo(ctx, "nick_name", "Ann", …)`
		// sends `nick_name=Ann`.
		api.addParams(field, value);
		VCRequest<User> request = BaseApi.<User>newRequest(context, api, listener, errorListener, new UserParser());
		request.setLocalProccessor(localProcessor);
		RequestManager.doRequest(request, context);
	}

	/** 上传返回中的文件地址 */
	static String uploadedPath(String uploadResult) {
		if (uploadResult == null) {
			return null;
		}
		// Surrounding whitespace is dropped both from the JSON check and from the address that is
		// returned.
		String text = uploadResult.trim();
		if (text.startsWith("{")) {
			try {
				JSONObject json = new JSONObject(text);
				// Keys are tried in order and the first non-empty value wins; `source_url` is also
				// accepted, after the three listed above. Example: `{"url":"u","path":""}` gives
				// "u".
				for (String key : new String[] { "path", "url", "file_path", "source_url" }) {
					String value = json.optString(key, null);
					if (!TextUtils.isEmpty(value)) {
						return value;
					}
				}
			} catch (Exception e) {
				// 不是 JSON, 原样使用
			}
		}
		// Plain text and JSON without any of the keys both come back as the trimmed input, so `"
		// /a.png "` gives "/a.png".
		return text;
	}
}
