/*
 * Finds a friend's name through FriendDao in the local database only and never asks the server.
 * getDisplayName and getRealNameOrDefault both go through findFriend. When nothing is found,
 * getDisplayName returns an empty string and getRealNameOrDefault returns a fixed default name.
 */
package com.ralnodor.hdketang.contact;

import android.content.Context;
import android.text.TextUtils;

import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.util.AppConfig;

public class FriendNameResolver {
	/**
	 * Returns the friend's real name, or "" when no friend matches or any step throws.
	 */
	public String getDisplayName(Context context, String senderId) {
		String senderName = "";

		try {
			Friend friend = findFriend(context, senderId);

			if (friend != null) {
				senderName = friend.getType().equals(AppConfig.getInstance()
						.getDefaultRole()) ? friend.getRealName() : friend
						.getRealName();
			}
		} catch (Exception e) {
		}
		return senderName;
	}

	public Friend findFriend(Context context, String senderId) {
		Friend friend = null;
		try {
			FriendDao friendDao = new FriendDao();
			Friend foundFriend = null;
			if (foundFriend == null) {
				foundFriend = friendDao.getFriendById(context, senderId);
			}
			friend = foundFriend;// 只从本地查找好友，找不到就是找不到
		} catch (Exception e) {
		}
		return friend;
	}

	public String getRealNameOrDefault(Context context, String userId) {
		String realName = "优教通";
		// A null or empty id skips the lookup. If findFriend returns null, reading its name
		// throws, the catch runs, and the default name is returned.
		if (!TextUtils.isEmpty(userId)) {
			try {
				Friend friend = findFriend(context, userId);
				realName = friend.getRealName();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return realName;
	}
}
