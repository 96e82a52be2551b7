package com.ralnodor.hdketang.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.entity.Domain;
import com.ralnodor.hdketang.entity.User;

import java.util.Locale;

/**
 * 网页地址处理：补全、比较与 Cookie 域
 */
public class UrlUtil {

    /** 顶部标签页：每个标签单独加载，返回键直接关闭页面 */
    private static final int PAGE_TABS = 4132;

    /**
     * 平台页面地址，见 UrlBuilder.buildUrl
     */
    public static String buildUrl(Context context, int requestType, Object requestObject) {
        return UrlBuilder.buildUrl(context, requestType, requestObject);
    }

    /**
     * Adds "http://" when the address has no scheme, e.g. "a.b/c" gives "http://a.b/c". null
     * gives "".
     */
    public static String completeUrl(String url) {
        if (url == null) {
            return "";
        }
        String u = url.trim();
        if (u.length() > 0 && !u.contains("://")) {
            u = "http://" + u;
        }
        return u;
    }

    /**
     * Addresses copied out of JSON or HTML: "&amp;" back to "&", blanks encoded, then completed.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        return completeUrl(url.trim().replace("&amp;", "&").replace(" ", "%20"));
    }

    /**
     * The address without query and fragment, which identifies one page.
     */
    public static String getPageKey(String url) {
        if (url == null) {
            return "";
        }
        int end = url.length();
        int q = url.indexOf('?');
        int h = url.indexOf('#');
        if (q >= 0) end = Math.min(end, q);
        if (h >= 0) end = Math.min(end, h);
        return url.substring(0, end);
    }

    /**
     * Host of the address, the domain cookies are set for; the address itself when it has none.
     */
    public static String getCookieDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String host = Uri.parse(completeUrl(url)).getHost();
        return TextUtils.isEmpty(host) ? url : host;
    }

    /**
     * Pages on which the back key leaves the page instead of going back in the web history.
     */
    public static boolean isBackDisabled(int pageType) {
        return pageType == PAGE_TABS;
    }

    /**
     * An http(s) link to a host outside the user's school platform. It is opened in the plain
     * web page, so the platform's login cookies are not set for it.
     */
    public static boolean isCommonWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        User user = UserDbUtil.getCurrentUser(UxinApplication.getContext());
        Domain domain = user == null ? null : user.getDomain();
        if (domain == null) {
            return false;
        }
        String[] platformUrls = {domain.getApi_url(), domain.getCms_url(), domain.getEng_url(),
                domain.getGl_url(), domain.getHdxx_url(), domain.getLcs_url(), domain.getLp_url(),
                domain.getPat_url(), domain.getPls_url(), domain.getSso_url(), domain.getTms_url(),
                domain.getTqms_url(), domain.getUpload_url(), domain.getWk_url()};
        for (String platformUrl : platformUrls) {
            if (!TextUtils.isEmpty(platformUrl) && host.equalsIgnoreCase(getCookieDomain(platformUrl))) {
                return false;
            }
        }
        return true;
    }
}
