/*
 * Checks with the server whether the address book has to be fetched again, and broadcasts the
 * answer over the default EventBus. checkContactsSync sends the check through UserApi. On success,
 * parseResult turns the body into one flag, which is posted as a ContactsRefreshEvent and then,
 * through postSyncEvent, as a ContactsUpdateEvent. A failed check is only logged. clearLocalData
 * clears the SSO auth cache, posts a not-updating event, calls the server and reloads the contact
 * tree.
 */
package com.ralnodor.hdketang.contact;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.account.AccountManager;
import com.ralnodor.hdketang.contact.event.ContactsRefreshEvent;
import com.ralnodor.hdketang.contact.event.ContactsUpdateEvent;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.b.user.UserApi;
import com.ralnodor.hdketang.database.ContactTreeManager;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * 通讯录重新拉取
 */
public class ContactSyncController {

	public static String updateSignKey = "updateContactsSign";

	public ContactSyncController() {
	}

	/**
	 * @Title: parseResult
	 * @Description: 解析结果，返回重新拉取的标志位
	 */
	private boolean parseResult(String response) {
		// The flag is true only when the body parses as JSON and its "result" value reads as "1".
		// A missing key, any other value such as "0", or unparsable text all end in false.
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.has("result")) {
				return "1".equals(jsonObject.getString("result"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * @Title: checkContactsSync
	 * @Description: 访问服务器，检查通讯录更新情况
	 */
	public void checkContactsSync(final Context context) {
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Both events carry the same flag, and the refresh event is posted before the
				// update event.
				boolean result = parseResult(response);
				EventBus.getDefault().post(new ContactsRefreshEvent(result));
				postSyncEvent(result);
			}
		};
		com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// A failed request is only logged, so subscribers get no event and keep whatever
				// state they had.
				Logger.logError("检查通讯录更新出错:"
						+ new ErrorMessageHelper().getErrorMessage(context,
								volleyError));
			}
		};
		UserApi.checkAddressBookUpdate(context, listener, errorListener);
	}

	/**
	 * @Title: postSyncEvent
	 * @Description: 发送事件
	 */
	public void postSyncEvent(boolean toSync) {
		ContactsUpdateEvent updateEvent = new ContactsUpdateEvent();
		updateEvent.updating = toSync;
		EventBus.getDefault().post(updateEvent);
	}

	public void clearLocalData(Context context) {
		// 清除sso认证缓存
		AccountManager accoutmanage = new AccountManager(context);
		accoutmanage.clearSsoAuthCache();
		// Subscribers are told that no update is running before the server calls below are
		// started.
		postSyncEvent(false);
		// With null listeners, neither the response nor any error of this call is handled here.
		UserApi.updateAddressBookFlag(context, null, null);
		UserApi.syncUserSubject(context, UserDbUtil.getCurrentUser(context));
		// The contact tree is reloaded last, after the cache has been cleared and the server calls
		// have been issued.
		ContactTreeManager.getInstance().loadAllData(context);
	}

}
