/*
 * Supplies values for a fixed set of cookie names used by web pages: the SSO token, device type,
 * device info, the ut_services string, and the current user's SSO URL and avatar URL.
 * getCookieValue maps each known key to its source. It returns an empty string for an empty or
 * unknown key, or when the source is missing. setCookies writes only the device type and device
 * info cookies for a URL, syncing after each write.
 */
package com.ralnodor.hdketang.util;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.account.AccountManager;
import com.ralnodor.hdketang.entity.SSOAuthInfo;
import com.ralnodor.hdketang.entity.User;

public class WebCookieUtils {

    public static final String KEY_UT = "ut";
    public static final String KEY_DEVICE_TYPE = "deviceType";
    public static final String KEY_DEVICE_INFO = "deviceInfo";
    public static final String KEY_UT_SERVICES = "ut_services";
    public static final String KEY_SSO_URL = "sso_url";
    public static final String KEY_ENGM_CURRUSERPIC = "engm_curruserpic";

	/**
	 * The UT key also returns an empty string when no unexpired auth info is stored, because
	 * loadAuthInfo returns null in that case.
	 */
	public static String getCookieValue(String key) {
        String value = "";
        if(!TextUtils.isEmpty(key)) {
            if(KEY_UT.equals(key)) {
                SSOAuthInfo authInfo = UserCache.loadAuthInfo();
                if(authInfo != null && !TextUtils.isEmpty(authInfo.getUt())) {
                    value = authInfo.getUt();
                }
            } else if(KEY_DEVICE_TYPE.equals(key)) {
                value = AppConfig.deviceType;
            } else if(KEY_DEVICE_INFO.equals(key)) {
                value = DeviceUtil.getDeviceInfo();
            } else if(KEY_UT_SERVICES.equals(key)) {
                String result = new AccountManager(UxinApplication.getContext()).getUtServices();
                if(!TextUtils.isEmpty(result)) {
                    // Strips the cookie name so only the value remains; for example,
                    // "ut_services=abc" becomes "abc".
                    value = result.replace("ut_services=", "");
                }
            } else if(KEY_SSO_URL.equals(key)) {
            	User user = UserDbUtil.getCurrentUser(UxinApplication.getContext());
            	if(user != null && user.getDomain() != null) {
            		value = user.getDomain().getSso_url();
            	}
            } else if(KEY_ENGM_CURRUSERPIC.equals(key)) {
            	User user = UserDbUtil.getCurrentUser(UxinApplication.getContext());
            	if(user != null && user.getDomain() != null) {
            		// The avatar URL is the domain's API base joined directly to the header image
            		// path, with no separator added.
            		value = user.getDomain().getApi_url() + user.getHeader_image_url();
            	}
            }
            // 只记录键名，不把令牌等值写进日志
            Log.v("BaseWebActivity", "getCookieValue " + key);
        }
        return value;
	}
	    
    public static void  setCookies(String url, CookieManager cookieManager) {
        // Any exception is logged, and the cookies after the failing call are not written. For
        // example, CookieSyncManager.getInstance throws if no instance was created.
        try{
            cookieManager.setCookie(url, KEY_DEVICE_TYPE + "=" + AppConfig.deviceType);
            CookieSyncManager.getInstance().sync();
            cookieManager.setCookie(url, KEY_DEVICE_INFO + "=" + DeviceUtil.getDeviceInfo());
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
