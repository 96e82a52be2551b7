/*
 * Resolves service addresses and common request parameters from the current Domain and user, both
 * looked up afresh on each call through UserDbUtil and DomainCache. buildUrl is the core: hostOf
 * picks the Domain field for a Host, withDefaultPort adds :80 to plain-http API hosts, and join
 * attaches the path. The class also supplies the identity parameters added to VcomApi requests and
 * builds the encrypted SSO verification address. It wraps Volley requests so that a body with an
 * error field is handed to the error listener.
 */
package com.ralnodor.hdketang.api;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.account.ApiPaths;
import com.ralnodor.hdketang.entity.Domain;
import com.ralnodor.hdketang.entity.SSOAuthInfo;
import com.ralnodor.hdketang.entity.SSOUploadInfo;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DeviceUtil;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.DesCipher;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.BaseApp;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.http.request.VCRequest;
import com.ralnodor.hdketang.parser.SSOAuthInfoParser;
import com.ralnodor.hdketang.parser.SSOUploadInfoParser;
import com.valrivel.register.cache.DomainCache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有接口类的基类: 按当前用户的 Domain (未登录时用注册/登录时选的 DomainCache) 拼出接口地址,
 * 并提供请求公共参数 (用户名、密码、设备、时间)。
 * <p>
 * 地址 = 主机 + 路径资源 (R.string.url_*)。业务接口 (getUrl) 在 api_url 上, 未写端口时补 ":80";
 * 其它主机: getSecondaryUrl → sso_url, getTmsUrl → tms_url, getOnlineUrl → tqms_url,
 * getPreviewUrl → pls_url, getUploadUrl → upload_url。
 */
public class BaseApi {

	/** 业务接口的默认端口 (与 ApiUrls、AppConfig 一致) */
	public static final int DEFAULT_PORT = 80;

	/** 安卓客户端的设备类型 */
	public static final String DEVICE_TYPE = "2";

	/** Domain 中的各个服务主机 */
	public enum Host {
		API, SSO, TMS, TQMS, PLS, UPLOAD
	}

	/** 应用上下文 (子类的静态方法直接使用) */
	protected static Context context = BaseApp.getContext();
	protected static Context appContext = context;

	// ------------------------------------------------------------------ 主机与地址

	/**
	 * 当前的服务区: 已登录用户的 Domain, 否则为选择区域时缓存的 Domain; 都没有时为 null。
	 */
	public static Domain getDomain() {
		// Each call re-reads the current user, so a login or logout takes effect on the next
		// address built.
		Context ctx = currentContext();
		User user = ctx == null ? null : UserDbUtil.getCurrentUser(ctx);
		// A user without a Domain falls through to the cached region choice.
		if (user != null && user.getDomain() != null) {
			return user.getDomain();
		}
		return ctx == null ? null : DomainCache.getInstance().getDomain(ctx);
	}

	/**
	 * 拼出 host 上 path 的地址。API 主机未写端口时补 ":80"; 主机未知时返回 null。
	 */
	public static String buildUrl(Domain domain, Host host, String path) {
		String base = hostOf(domain, host);
		if (TextUtils.isEmpty(base)) {
			// Logs and returns null instead of throwing, so callers receive null for an unknown
			// host.
			Logger.logError("BaseApi: no " + host + " host for " + path);
			return null;
		}
		if (host == Host.API) {
			// Only the API host gets a default port; the SSO, TMS, TQMS, PLS and upload hosts are
			// used exactly as stored.
			base = withDefaultPort(base);
		}
		return join(base, path);
	}

	static String hostOf(Domain domain, Host host) {
		if (domain == null) {
			// With no Domain, only API has a fallback (AppConfig.backupHost); the other hosts
			// yield null, and buildUrl then returns null.
			return host == Host.API ? AppConfig.backupHost : null;
		}
		switch (host) {
		case SSO:
			return domain.getSso_url();
		case TMS:
			return domain.getTms_url();
		case TQMS:
			return domain.getTqms_url();
		case PLS:
			return domain.getPls_url();
		case UPLOAD:
			return domain.getUpload_url();
		case API:
		default:
			// An empty api_url also falls back to backupHost.
			return TextUtils.isEmpty(domain.getApi_url()) ? AppConfig.backupHost : domain.getApi_url();
		}
	}

	/** "http://a.b" → "http://a.b:80"; 已写端口或带路径的主机部分保持不变 */
	static String withDefaultPort(String host) {
		String h = host;
		while (h.endsWith("/")) {
			h = h.substring(0, h.length() - 1);
		}
		int schemeEnd = h.indexOf("://");
		// Without "://" the whole string is treated as the authority.
		String authority = schemeEnd >= 0 ? h.substring(schemeEnd + 3) : h;
		String rest = "";
		int slash = authority.indexOf('/');
		if (slash >= 0) {
			rest = authority.substring(slash);
			authority = authority.substring(0, slash);
		}
		if (authority.indexOf(':') >= 0 || h.regionMatches(true, 0, "https://", 0, 8)) {
			return h;
		}
		String prefix = schemeEnd >= 0 ? h.substring(0, schemeEnd + 3) : "";
		// Example: "a.b" with no scheme gives "a.b:80".
		return prefix + authority + ":" + DEFAULT_PORT + rest;
	}

	static String join(String base, String path) {
		// A null or empty path returns the base untouched.
		if (TextUtils.isEmpty(path)) {
			return base;
		}
		// A full address in path takes precedence over base.
		if (path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		boolean baseSlash = base.endsWith("/");
		boolean pathSlash = path.startsWith("/");
		if (baseSlash && pathSlash) {
			return base + path.substring(1);
		}
		if (!baseSlash && !pathSlash) {
			return base + "/" + path;
		}
		return base + path;
	}

	private static String url(Host host, int pathRes) {
		Context ctx = currentContext();
		// Needs a non-null context to read the path resource; a null Domain still yields an API
		// address through backupHost.
		return buildUrl(getDomain(), host, ctx.getString(pathRes));
	}

	/** 业务接口地址 (api_url) */
	public static String getUrl(int pathRes) {
		return url(Host.API, pathRes);
	}

	/** api_url 上给定路径的地址 (路径不在资源中的接口) */
	public static String getUrl(String path) {
		return buildUrl(getDomain(), Host.API, path);
	}

	/**
	 * These aliases resolve exactly like getUrl(int), whatever ctx is passed.
	 */
	public static String getUrl(Context ctx, int pathRes) {
		return getUrl(pathRes);
	}

	public String getApiUrl(Context ctx, int pathRes) {
		return getUrl(pathRes);
	}

	public String resolveUrl(Context ctx, int pathRes) {
		return getUrl(pathRes);
	}

	/** 单点登录 (sso_url) 上的接口 */
	public static String getSecondaryUrl(int pathRes) {
		return url(Host.SSO, pathRes);
	}

	/** 教务管理 (tms_url) 上的接口 */
	public static String getTmsUrl(int pathRes) {
		return url(Host.TMS, pathRes);
	}

	/** 网上作业 (tqms_url) 上的接口 */
	public static String getOnlineUrl(int pathRes) {
		return url(Host.TQMS, pathRes);
	}

	/** 预习作业 (pls_url) 上的接口 */
	public static String getPreviewUrl(int pathRes) {
		return url(Host.PLS, pathRes);
	}

	/** 文件服务器 (upload_url) 上的接口 */
	public static String getUploadUrl(int pathRes) {
		return url(Host.UPLOAD, pathRes);
	}

	/** 文件服务器主机; 未知时为 null (启动页据此判断是否需要重新登录) */
	public static String getUploadDomain() {
		Domain domain = getDomain();
		// Returns the raw upload_url, without a default port being added.
		return domain == null ? null : domain.getUpload_url();
	}

	/** 业务主机 (图片、头像等相对路径的前缀) */
	public static String getBaseUrl() {
		Domain domain = getDomain();
		// Goes through hostOf, so backupHost is used when there is no domain or api_url; the
		// result is empty only if that fallback is empty too.
		String host = hostOf(domain, Host.API);
		return TextUtils.isEmpty(host) ? "" : withDefaultPort(host);
	}

	public static String getImageBaseUrl() {
		return getBaseUrl();
	}

	public static String getResourceUrl() {
		return getBaseUrl();
	}

	/** 图片路径: 完整地址原样返回, 相对路径补上业务主机 */
	public String resolveImageUrl(Context ctx, String path) {
		// Empty input, null included, is returned as it is.
		if (TextUtils.isEmpty(path) || path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		String base = getBaseUrl();
		// Without any base host, the relative path is returned unchanged.
		return TextUtils.isEmpty(base) ? path : join(base, path);
	}

	// ------------------------------------------------------------------ 当前用户与公共参数

	public static User getCurrentUser() {
		Context ctx = currentContext();
		return ctx == null ? null : UserDbUtil.getCurrentUser(ctx);
	}

	public static User getUser() {
		return getCurrentUser();
	}

	public static String getUserId() {
		User user = getCurrentUser();
		return user == null ? null : user.getUserId();
	}

	public static String getCurrentUserId() {
		return getUserId();
	}

	public static String getUserName() {
		User user = getCurrentUser();
		// The user name is the registration name, the same value addBaseParams sends as user_name.
		return user == null ? null : user.getRegisterName();
	}

	public static String getUserType() {
		User user = getCurrentUser();
		return user == null ? null : user.getType();
	}

	public static String getSchoolId() {
		User user = getCurrentUser();
		return user == null ? null : user.getSchool_id();
	}

	/** 请求时间 (毫秒) */
	public static String getTime() {
		// A new timestamp on each call, so every request built with addBaseParams carries its own
		// time.
		return String.valueOf(System.currentTimeMillis());
	}

	public static String getDeviceType() {
		return DEVICE_TYPE;
	}

	public static String getDeviceIdentifier() {
		return DeviceUtil.getDeviceId(currentContext());
	}

	/**
	 * 身份参数: user_name、user_password、device_type、device_identifier、time。
	 */
	public static void addBaseParams(VcomApi api) {
		// With no current user, user_name and user_password are added with null values.
		User user = getCurrentUser();
		api.addParams("user_name", user == null ? null : user.getRegisterName());
		api.addParams("user_password", user == null ? null : user.getPassword());
		api.addParams("device_type", getDeviceType());
		api.addParams("device_identifier", getDeviceIdentifier());
		api.addParams("time", getTime());
	}

	public static void addCommonParams(VcomApi api) {
		addBaseParams(api);
	}

	// ------------------------------------------------------------------ 单点登录

	/**
	 * 用当前账号在单点登录服务 (sso_url + /sso/verifyAuthInfo) 认证, 得到网页模块用的 ut/cookie。
	 * data 为 3DES(R.string.des_key) 加密的 {"username","password"}。
	 */
	public static void getSsoAuthInfo(Listener<SSOAuthInfo> listener, ErrorListener errorListener) {
		// A GET request with the encrypted credentials in the address; the listener receives what
		// SSOAuthInfoParser builds.
		VcomApi api = new VcomApi(VcomApi.HttpMethod.GET, ssoVerifyUrl(null));
		RequestManager.doRequest(newRequest(currentContext(), api, listener, errorListener, new SSOAuthInfoParser()),
				currentContext());
	}

	/**
	 * 取文件服务器的上传凭证 (ut/cookie), 同一认证接口, 多带 "type":"upload"。
	 */
	public static void getSsoUploadInfo(Listener<SSOUploadInfo> listener, ErrorListener errorListener) {
		// Differs from getSsoAuthInfo only in the type field inside the encrypted data and in the
		// parser.
		VcomApi api = new VcomApi(VcomApi.HttpMethod.GET, ssoVerifyUrl("upload"));
		RequestManager.doRequest(newRequest(currentContext(), api, listener, errorListener, new SSOUploadInfoParser()),
				currentContext());
	}

	private static String ssoVerifyUrl(String type) {
		Context ctx = currentContext();
		User user = getCurrentUser();
		JSONObject json = new JSONObject();
		try {
			// With no current user, empty username and password strings are sent rather than
			// failing.
			json.put("username", user == null ? "" : user.getRegisterName());
			json.put("password", user == null ? "" : user.getPassword());
			if (type != null) {
				json.put("type", type);
			}
		} catch (JSONException e) {
			// The exception is only logged; the address is still built from whatever the JSON
			// holds.
			e.printStackTrace();
		}
		String data = encryptParam(json.toString(), ctx.getString(R.string.des_key));
		// data is appended directly after VERIFY_AUTH_INFO_PATH with no separator added here; the
		// result is null when the Domain has no sso_url.
		return buildUrl(getDomain(), Host.SSO, ApiPaths.VERIFY_AUTH_INFO_PATH + data);
	}

	/**
	 * 请求: 返回体由 parser 解析; 返回体顶层带非空 "error" 时按服务器错误交给 errorListener
	 * (错误说明由 ErrorMessageHelper 从返回体读出)。
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> VCRequest<T> newRequest(Context ctx, VcomApi api, Listener<T> listener,
			ErrorListener errorListener, Parser parser) {
		// The anonymous subclass replaces only hasError; the raw parser is cast to Parser<T>, so
		// its output type must match the listener's T.
		return new VCRequest<T>(ctx, api, listener, errorListener, (Parser<T>) parser) {
			@Override
			protected boolean hasError(String result) {
				// Any body that isErrorAnswer accepts is reported to VCRequest as an error.
				return isErrorAnswer(result);
			}
		};
	}

	/** 返回体是否为错误答复: JSON 对象且 "error" 非空 */
	public static boolean isErrorAnswer(String body) {
		if (body == null) {
			return false;
		}
		String text = body.trim();
		// Non-objects, e.g. a JSON array or plain text, are never treated as errors.
		if (!text.startsWith("{")) {
			return false;
		}
		try {
			JSONObject json = new JSONObject(text);
			Object error = json.opt("error");
			// A missing error field, or one that is JSON null, is not an error.
			if (error == null || error == JSONObject.NULL) {
				return false;
			}
			// An empty string counts as no error; any other value, even {"error":0} or
			// {"error":false}, counts as an error.
			return !(error instanceof String) || !TextUtils.isEmpty((String) error);
		} catch (JSONException e) {
			// Malformed JSON is treated as a normal answer and left to the parser.
			return false;
		}
	}

	/** 3DES 加密 (key 为 R.string.des_key) 后 URL 编码, 用于放在地址中的 data 参数 */
	public static String encryptParam(String plain, String key) {
		// A new DesCipher holding the plaintext is made on each call; the key is set on it before
		// encrypt() runs.
		DesCipher des = new DesCipher(Cipher.ENCRYPT_MODE, plain);
		des.setKey(key);
		String encrypted = des.encrypt();
		try {
			// URL-encoded because the ciphertext is placed in the address.
			return URLEncoder.encode(encrypted, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return encrypted;
		}
	}

	private static Context currentContext() {
		Context ctx = BaseApp.getContext();
		// Falls back to the class-load context when BaseApp returns null.
		return ctx != null ? ctx : context;
	}
}
