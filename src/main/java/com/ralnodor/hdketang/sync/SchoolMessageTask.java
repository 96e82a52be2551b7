/*
 * Sync task for school-account message logs. load() fetches logs newer than the stored sync time,
 * keeps only those from schools stored locally, inserts them and advances the sync time. save()
 * does nothing. updateBadge() posts one notification and two broadcasts when any logs were kept.
 * schoolMessages carries the batch from load() to updateBadge(). None of the three overrides calls
 * MessageTask's versions, so its message-saving path never runs here.
 */
package com.ralnodor.hdketang.sync;

import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.stmt.QueryBuilder;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.api.ApiFacade;
import com.ralnodor.hdketang.database.AppDatabase;
import com.ralnodor.hdketang.database.SendLogDao;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.SnSchool;
import com.ralnodor.hdketang.entity.SnSendmessagelog;
import com.ralnodor.hdketang.util.DeviceUtil;
import com.ralnodor.hdketang.util.NotificationHelper;
import com.ralnodor.hdketang.util.UserDbUtil;

import org.json.JSONObject;

public class SchoolMessageTask extends MessageTask {

	/**
	 * Set by sync(); it is null when filtering failed, which notifySchoolMessages() tolerates.
	 */
	private Group<SnSendmessagelog> schoolMessages;

	public SchoolMessageTask(Context context, JSONObject object) {
		super(context, object);
	}

	/**
	 * Keeps only logs whose schoolId matches a stored SnSchool row, in input order. Any exception
	 * on a non-null input ends the scan and returns null, and a null input gives an empty group.
	 */
	private Group<SnSendmessagelog> filterExistingSchools(Context context,
			Group<SnSendmessagelog> schools) {

		Group<SnSendmessagelog> existSchools = new Group<SnSendmessagelog>();

		try {
			// A null input throws here, so the returned empty group never gets a sync time copied.
			existSchools.setPublic_message_sync_at(schools.getPublic_message_sync_at());

			for (SnSendmessagelog sms : schools) {

				// Each log runs its own database query against SnSchool by schoolId.
				QueryBuilder qb = AppDatabase.getInstance(
						context).getQueryBuilder(SnSchool.class);

				qb.where().eq("schoolId", sms.getSchoolId());

				SnSchool school = AppDatabase.getInstance(context)
						.queryObject(SnSchool.class, qb);

				if (null != school) {
					existSchools.add(sms);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (null != schools) {
				return null;
			}
		}

		return existSchools;
	}

	private void notifySchoolMessages(Context context,
			Group<SnSendmessagelog> schoolMessages) {

		if (null == schoolMessages || schoolMessages.size() <= 0)
			return;

		NotificationHelper helper = new NotificationHelper();

		try {

			SnSendmessagelog lastSms = schoolMessages
					.get((schoolMessages.size() - 1));

			Message msg = new Message();
			// A synthetic type-17 message lets the shared NotificationHelper show one notification
			// for the whole batch.
			msg.message_type = 17;
			msg.content = "收到学校号消息";

			helper.showNotification(context, msg);

			// Asks the main screen to flag the chat tab and the chat list to refresh for school
			// messages.
			context.sendBroadcast(new Intent(
					"showtabtip").putExtra("info",
					"main_tab_chat"));

			context.sendBroadcast(new Intent(
					ActivityHelper.ACTION_CHAT_LIST).putExtra("state",
					"haveSchoolNoMessage"));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * causedType is passed unchanged to the API call; load() supplies the task's type as a string.
	 */
	public Boolean sync(Context context, String causedType) {

		boolean result = true;

		SendLogDao dao = new SendLogDao();

		String messageSyncTime = UserDbUtil.getSchoolNoMsgSyncAt(context);

		schoolMessages = ApiFacade
				.getInstance(context)
				.fetchSentMessageLogs(
						messageSyncTime,
						UserDbUtil.getCurrentUser(context).getUserId(),
						UserDbUtil.getCurrentUser(context).getPassword(),
						DeviceUtil.getDeviceId(context), causedType);

		schoolMessages = filterExistingSchools(context, schoolMessages);

		// Null only when filtering threw; the stored sync time is left alone, so the next sync
		// asks for the same window again.
		if (null == schoolMessages) {
			return false;
		}

		if (null != schoolMessages && schoolMessages.size() > 0) {

			SnSendmessagelog lastMsg = schoolMessages
					.get((schoolMessages.size() - 1));

			int count = dao.insertLogs(context, schoolMessages);

			// An insert of zero rows fails the sync and keeps the old sync time. An empty batch
			// leaves result true, so the sync time still advances to the server's value.
			result = count > 0;

		}

		if (result) {
			UserDbUtil.setSchoolNoMsgSyncAt(context,
					schoolMessages.getPublic_message_sync_at());
		}

		return result;
	}

	@Override
	public boolean load() {

		return sync(context, "" + type);
	}

	@Override
	public boolean save() {

		return true;
	}

	/**
	 * Only notifies; unlike MessageTask, no launcher badge count is computed.
	 */
	@Override
	public void updateBadge() {
		notifySchoolMessages(context, schoolMessages);
	}
}
