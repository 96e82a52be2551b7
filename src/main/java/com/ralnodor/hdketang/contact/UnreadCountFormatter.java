/*
 * Turns a session's unread message count into badge text: empty for zero, the plain number up to
 * 99, and "99+" above that. Group sessions of message type 17 count through SendLogDao instead of
 * MessageDao.
 */
package com.ralnodor.hdketang.contact;

import android.content.Context;
import android.text.TextUtils;

import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.database.SendLogDao;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.Logger;

public class UnreadCountFormatter {
	/**
	 * Any failure, including a null session, sets the count to 0 and so gives "". Examples: 42
	 * gives "42", and 100 gives "99+".
	 */
	public String format(Context context, MessageDao messageDao, Message session) {
		String countStr = "";
		long count;
		try {
			if (!TextUtils.isEmpty(session.group_id)) {
				if (DateUtil2.toInt((Object) session.message_type) == 17) {
					count = new SendLogDao().countUnread(context);
				} else {
					count = messageDao.countUnreadFor(context, session);
				}
			} else {
				count = messageDao.countUnreadFor(context, session);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logInfo("error");
			count = 0;
		}
		if (count == 0) {
			countStr = "";
		} else if (count > 99) {
			countStr = "99+";
		} else {
			countStr = "" + count;
		}
		return countStr;
	}
}
