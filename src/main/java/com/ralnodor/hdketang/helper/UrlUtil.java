package com.ralnodor.hdketang.helper;

import android.net.Uri;
import android.text.TextUtils;

import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.entity.Domain;

import java.util.Locale;

/**
 * 网页模块地址的整理与判断。
 */
public class UrlUtil {

	/** 网页内不允许后退 (页内后退会回到登录跳转页) 的模块: 页签页、名师微课 */
	private static final int[] BACK_DISABLED_TYPES = { 4132, 4141 };

	/** 没有协议的地址补 http:// */
	public static String completeUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return url;
		}
		String u = url.trim();
		String lower = u.toLowerCase(Locale.US);
		if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("file://")
				|| lower.startsWith("javascript:")) {
			return u;
		}
		if (u.startsWith("//")) {
			return "http:" + u;
		}
		return "http://" + u;
	}

	/** 服务器下发的页签地址: 去掉 HTML 转义 (&amp;amp;) 与空白后补全协议 */
	public static String normalizeUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return url;
		}
		String u = url.trim().replace("&amp;", "&").replace(" ", "%20");
		return completeUrl(u);
	}

	/** 设置 Cookie 用的域 (主机名) */
	public static String getCookieDomain(String url) {
		if (TextUtils.isEmpty(url)) {
			return url;
		}
		String host = Uri.parse(completeUrl(url)).getHost();
		return TextUtils.isEmpty(host) ? url : host;
	}

	/** 页面标识: 主机加路径 (不含参数) */
	public static String getPageKey(String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		Uri uri = Uri.parse(completeUrl(url));
		String host = uri.getHost() == null ? "" : uri.getHost();
		String path = uri.getPath() == null ? "" : uri.getPath();
		return host + path;
	}

	public static boolean isBackDisabled(int pageType) {
		for (int type : BACK_DISABLED_TYPES) {
			if (type == pageType) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否为外部网页 (不在当前服务区各服务主机上的 http 地址), 这类页面用通用网页打开。
	 */
	public static boolean isCommonWebUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		String lower = url.toLowerCase(Locale.US);
		if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		Domain domain = BaseApi.getDomain();
		if (host == null || domain == null) {
			return false;
		}
		String[] serviceUrls = { domain.getApi_url(), domain.getLp_url(), domain.getPls_url(), domain.getSso_url(),
				domain.getTms_url(), domain.getGl_url(), domain.getPat_url(), domain.getCms_url(),
				domain.getHdxx_url(), domain.getLcs_url(), domain.getTqms_url(), domain.getEng_url(),
				domain.getWk_url(), domain.getUpload_url() };
		for (String service : serviceUrls) {
			if (!TextUtils.isEmpty(service) && host.equalsIgnoreCase(Uri.parse(completeUrl(service)).getHost())) {
				return false;
			}
		}
		return true;
	}
}
