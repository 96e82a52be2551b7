/*
 * Sync task for one chat's messages. load() fetches the chat info and creates the DAO. save()
 * enriches each message, stores every message that is not an assignment type, dispatches the full
 * list and advances the sync times. updateBadge() shows a notification and recomputes the launcher
 * badge. groupInfo and messageDao are set only in load(), so load() must run before save() or
 * updateBadge(). Assignment-type messages are dispatched but never stored and never notified.
 */
package com.ralnodor.hdketang.sync;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.contact.MessageSyncSaver;
import com.ralnodor.hdketang.database.AppNewStateDao;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.database.MessageDispatcher;
import com.ralnodor.hdketang.database.MessageThemeDao;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.MessageGroupInfo;
import com.ralnodor.hdketang.messagequery.MessageQueryService;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.AudioDurationUtil;
import com.ralnodor.hdketang.util.NotificationHelper;
import com.valrivel.common.shortcutBadger.ShortcutBadger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageTask extends BaseTask {

	protected MessageDao messageDao;
	/**
	 * Null when load() found no chat info; save() then returns false and updateBadge() does
	 * nothing.
	 */
	protected MessageGroupInfo groupInfo;

	public MessageTask(Context context, JSONObject object) {
		super(context, object);
	}

	// Types whose group_id is not saved as a friend group
	private boolean isSpecialType() {
		// Tests the task's type, not each message's, so one answer applies to the whole batch in
		// prepareMessages().
		return type == 6 || type == 7
				|| type == 18
				|| type == 16
				|| type == 10
				|| type == 9
				|| type == 13
				|| type == 8;
	}

	@Override
	public boolean load() throws VolleyError, JSONException {
		super.load();

		// A null result makes load() return false.
		groupInfo = MessageQueryService.getSingleChatInfo(context, type);

		messageDao = new MessageDao();

		return groupInfo != null;
	}

	@Override
	public boolean save() {
		super.save();

		if (null != groupInfo && null != groupInfo.getMsgList()
				&& groupInfo.getMsgList().size() > 0) {

			// Runs before storing, so audio_length and the sender and group records are in place
			// before the DAO and dispatcher see the messages.
			prepareMessages();

			if (groupInfo.getMsgList().size() <= 0) {
				new MessageSyncSaver().saveSyncTimes(context, groupInfo);
				return true;
			}

			List<Message> msgList = new ArrayList<Message>();

			for (Message msg : groupInfo.getMsgList()) {

				if (MessageTypeHelper.isAssignmentType(msg.getMessage_type())) {
					// 作业的类型不存消息
				} else {
					msgList.add(msg);
				}
			}

			boolean result = false;

			// Both branches dispatch the full list, assignment types included. The else branch
			// runs when only assignment messages remain; if saveMessages fails nothing is
			// dispatched and the task fails. Sync times advance only when dispatch succeeds.
			if (msgList.size() > 0 && messageDao.saveMessages(msgList)) {

				if (new MessageDispatcher().handleMessages(
						groupInfo.getMsgList(), false)) {
					new MessageSyncSaver().saveSyncTimes(context, groupInfo);
					result = true;
				} else {
					result = false;
				}

				// Runs whether or not dispatch succeeded, but only when the non-assignment
				// messages were stored.
				new AtPersonKeyBuilder().build(groupInfo.getMsgList());

			} else if (msgList.size() <= 0) {
				if (new MessageDispatcher().handleMessages(
						groupInfo.getMsgList(), false)) {
					new MessageSyncSaver().saveSyncTimes(context, groupInfo);
					result = true;
				} else {
					result = false;
				}
			}

			return result;
		}

		// A null or empty message list counts as a failed save, and the sync times are not
		// advanced.
		return false;
	}

	@Override
	public void updateBadge() {

		try {

			if (null != groupInfo && null != groupInfo.getMsgList()) {

				if (groupInfo.getMsgList().size() > 0) {

					super.updateBadge();

					// Starts from the first message so msg is never null. The loop moves it to the
					// first message that is not an assignment type, and the check below skips the
					// notification when every message is an assignment.
					Message msg = groupInfo.getMsgList().get(0);
					for (Message message : groupInfo.getMsgList()) {
						if (MessageTypeHelper.isAssignmentType(message
								.getMessage_type())) {
							// skip assignment types
						} else {
							msg = message;
							break;
						}
					}

					if (!MessageTypeHelper.isAssignmentType(msg
							.getMessage_type()))
						new NotificationHelper().showNotification(context, msg);
				}

				// 发送应用图标小标
				long badge = new AppNewStateDao(UxinApplication.getContext())
						.getCodeByType(9);
				// The badge adds stored counts for types 9, 18 and 10, unread type-11 messages and
				// unread type-8 themes, then casts the sum to int. It is recomputed even for an
				// empty list, and any exception silently leaves the badge unchanged.
				badge += new AppNewStateDao(UxinApplication.getContext())
						.getCodeByType(18);
				badge += new MessageDao().countUnreadByType(11);
				badge += new AppNewStateDao(UxinApplication.getContext())
						.getCodeByType(10);
				badge += new MessageThemeDao()
						.countUnreadByType(Integer.valueOf(8));
				ShortcutBadger.applyCount(UxinApplication.getContext(),
						(int) badge);
			}
		} catch (Exception e) {
		}
	}

	protected void prepareMessages() {
		for (Message msg : groupInfo.getMsgList()) {
			// Empty paths and the literal path "5" are skipped; the duration is read from the
			// backup address plus the path, and a failure is logged without stopping the loop.
			if (!TextUtils.isEmpty(msg.getAudio_path())
					&& !msg.getAudio_path().equals("5")) {
				try {
					msg.audio_length = AudioDurationUtil
							.formatDurationLabel(context, AppConfig
									.getInstance().getBackupAddress()
									+ msg.getAudio_path());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Each sender is recorded as a friend, once per message, so repeated senders are saved
			// repeatedly.
			if (!TextUtils.isEmpty(msg.getSender_id())) {
				MessageQueryService.saveFriend(context, msg.getSender_id());
			}

			if (!TextUtils.isEmpty(msg.getGroup_id()) && !isSpecialType()) {
				MessageQueryService.saveFriendGroup(context, msg.getGroup_id());
			}
		}
	}
}
