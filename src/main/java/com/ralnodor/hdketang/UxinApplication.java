/*
 * Application subclass that, at startup, first drops stored users when the current user's domain
 * record reports missing entries, then logs the heap limits. checkDomainAndRelogin runs before
 * initContext, and it returns early when no user is stored or the saved area name is empty. The
 * static cache map is shared by every instance through getCache.
 */
package com.ralnodor.hdketang;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.ralnodor.hdketang.api.ApiFacade;
import com.ralnodor.hdketang.entity.Domain;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.BaseApp;

import java.security.Security;
import java.util.Map;

public class UxinApplication extends BaseApp {

	private static final String LOG_TAG = "AmyWithBen";



	static {
		// java ip缓存
		Security.setProperty("networkaddress.cache.ttl", String.valueOf(86400));
		// Successful host lookups stay cached for 86400 seconds (one day); failed lookups are
		// not cached. This static block runs once, when the class loads.
		Security.setProperty("networkaddress.cache.negative.ttl", String.valueOf(0));
	}

	private String name;

	public static boolean firstRun = true;

	private static Map<String, Object> cache = new ArrayMap<String, Object>();

	public Map<String, Object> getCache() {
		return cache;
	}

	private ApiFacade serviceManager;

	public static long launchTime = 0;


	public void initContext(Context context) {
	}

	/**
	 * Users are cleared only when a user exists, an area name is saved and the domain reports
	 * hasNull. A user whose domain is null is kept.
	 */
	private void checkDomainAndRelogin() {
		User user = UserDbUtil.getCurrentUser(this);
		String areaName = PrefUtil.getString(getContext(), "area_name");
		if (user == null || TextUtils.isEmpty(areaName)) {
			return;
		}


		Domain domain = user.getDomain();
		if (domain != null && domain.hasNull()) {
			Logger.logInfo("对应业务升级，部分域名缺失，重新登录");
			UserDbUtil.clearUsers(getContext());
		}
	}

	@Override public void onCreate() {
		super.onCreate();

		checkDomainAndRelogin();

		initContext(this);

		// getMemoryClass gives the per-app heap limit already in megabytes, while maxMemory is in
		// bytes, hence the division by 1024*1024. For example, 268435456 bytes logs as 256M.
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		int mMemorySize = am.getMemoryClass();
		long mMaxMemory = Runtime.getRuntime().maxMemory();

		Logger.logInfo("当前应用可用堆大小为：" + mMemorySize + "M");
		Logger.logInfo("当前应用可用内存大小为：" + mMaxMemory / (1024 * 1024) + "M");
	}
}
