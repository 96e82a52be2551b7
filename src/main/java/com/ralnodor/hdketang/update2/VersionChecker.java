/*
 * Asks the update server for the latest version and posts the returned UxinVersion on EventBus,
 * with hasNewVersion set, only when its version id is greater than the installed version code. A
 * failed request is only logged.
 */
package com.ralnodor.hdketang.update2;

import de.greenrobot.event.EventBus;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.entity.UxinVersion;
import com.ralnodor.hdketang.update.UpdateApi;
import com.ralnodor.hdketang.util.AppInfo;
import com.ralnodor.hdketang.util.Logger;

public class VersionChecker {

	public void checkForUpdate(final Context context) {
		UpdateApi.checkNewVersion(context, new Response.Listener<UxinVersion>() {
			public void onResponse(UxinVersion uversion) {
				int cureentVersion = AppInfo.getVersionCode(context);
				// For example, server id 12 against installed code 11 posts the event; an equal or
				// lower id posts nothing.
				if (uversion.getVersion_id() > cureentVersion) {
					uversion.hasNewVersion = true;
					//提交版本信息
					EventBus.getDefault().post(uversion);
				}
			};
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.logError("获取更新信息失败：" + new ErrorMessageHelper().getErrorMessage(context, error));
			}
		});
	}
}
