/*
 * Copies each non-empty sync timestamp of a message group into the user's stored values through
 * UserDbUtil, leaving the stored value untouched for any empty field.
 */
package com.ralnodor.hdketang.contact;

import android.content.Context;
import android.text.TextUtils;

import com.ralnodor.hdketang.entity.MessageGroupInfo;
import com.ralnodor.hdketang.util.UserDbUtil;

public class MessageSyncSaver {
	public void saveSyncTimes(Context context, MessageGroupInfo messageGroup) {
		try {
			// Fields are checked one by one, so a partial group updates only the timestamps it
			// carries; an exception, including one from a null group, is printed and the remaining
			// fields are skipped.
			if (!TextUtils.isEmpty(messageGroup.public_message_sync_at)) {
				UserDbUtil.setPublicMessageSyncAt(context,
						messageGroup.public_message_sync_at);
			}
			if (!TextUtils.isEmpty(messageGroup.p2p_message_sync_at)) {
				UserDbUtil.setP2pMessageSyncAt(context,
						messageGroup.p2p_message_sync_at);
			}
			if (!TextUtils.isEmpty(messageGroup.group_message_sync_at)) {
				UserDbUtil.setGroupMessageSyncAt(context,
						messageGroup.group_message_sync_at);
			}
			if (!TextUtils.isEmpty(messageGroup.school_no_msg_sync_at)) {
				UserDbUtil.setSchoolNoMsgSyncAt(context,
						messageGroup.school_no_msg_sync_at);
			}
			if (!TextUtils.isEmpty(messageGroup.send_record_sync_at)) {
				UserDbUtil.setSendRecordSyncAt(context,
						messageGroup.send_record_sync_at);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
