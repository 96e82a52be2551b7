/*
 * Handles a sign-status push. load() parses the JSON array held as a string in the payload's value
 * field and marks each listed message_id as signed. A successful mark broadcasts the id; a failed
 * one stores a SignedItem instead. handleSignStatus() always returns true, so load() fails only by
 * throwing. A missing key or malformed JSON throws JSONException and stops processing the
 * remaining items.
 */
package com.ralnodor.hdketang.sync;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.database.SignedItemDao;
import com.ralnodor.hdketang.entity.SignedItem;
import com.ralnodor.hdketang.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignStatusTask extends BaseTask {

	public SignStatusTask(Context context, JSONObject object) {
		super(context, object);
	}

	@Override
	public boolean load() throws VolleyError, JSONException {
		super.load();
		return handleSignStatus(context, object);
	}

	@Override
	public boolean save() {
		super.save();
		return true;
	}

	private boolean handleSignStatus(Context context, JSONObject object)
			throws JSONException {

		boolean result = true;

		Logger.logInfo("received 402 notification: " + object.toString());

		// getString throws if value is absent; an empty string is only logged and the task still
		// succeeds.
		String items = object.getString("value");

		if (TextUtils.isEmpty(items)) {
			Logger.logError("onSignStatusUpdate notification value is null.");
		} else {
			JSONArray array = new JSONArray(items);

			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					String messageId = o.getString("message_id");

					if (messageId != null) {

						MessageDao messageDao = new MessageDao();
						// A new DAO is created for each item; a true result means the message was
						// marked signed.
						boolean ret = messageDao.markSigned(context, messageId);

						if (ret) {
							Intent intent = new Intent("sign_status_update");
							intent.putExtra("value", messageId);
							context.sendBroadcast(intent);
						} else {
							Logger.logError("onSignStatusUpdate insert database fail.");

							// When marking fails, the id is saved as a SignedItem record and no
							// broadcast is sent.
							SignedItem signedItem = new SignedItem();
							signedItem.setMessageId(messageId);
							new SignedItemDao(context)
									.saveItem(signedItem);
						}
					} else {
						Logger.logError("onSignStatusUpdate message_id is null.");
					}
				}
			} else {
				Logger.logError("onSignStatusUpdate value is null.");
			}
		}

		return result;
	}
}
