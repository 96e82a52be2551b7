/*
 * Pulls friend or group data from the server through ApiFacade and writes it into the local
 * FriendDao and GroupDao tables. The type code given at construction picks the work: "201" syncs
 * the whole friend list, "202" refreshes a group, "301" fetches one friend, and "302" stores a
 * newly created group. Every server call sends the current user's register name, password and
 * device id. execute wraps syncFriendRelations and returns success as a boolean. A failure is kept
 * in lastException, and friend sync text is kept in resultMessage.
 */
package com.ralnodor.hdketang.contact;

import android.content.Context;

import com.ralnodor.hdketang.api.ApiFacade;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.database.GroupDao;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.FriendGroup;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.exception.ResultException;
import com.ralnodor.hdketang.util.DeviceUtil;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserDbUtil;

public class FriendSyncTask {

	/**
	 * Holds the group id for types "202" and "302"; for "301" it carries the friend's id instead.
	 */
	String groupId;
	private String type;

	/**
	 * Set only when a sync fails with an exception other than ResultException.
	 */
	private Exception lastException;
	private Context context;

	/**
	 * Written again for each friend in a "201" sync, so afterwards it holds the text for the last
	 * friend in the list.
	 */
	private String resultMessage;// 操作结果提示信息

	public FriendSyncTask(String type, Context context) {
		this.type = type;
		this.context = context;
	}

	public FriendSyncTask(String type, String groupId, Context context) {
		super();
		this.type = type;
		this.groupId = groupId;
		this.context = context;

	}

	/**
	 * Uses the context argument, not the one stored by the constructor.
	 */
	public boolean execute(Context context) {
		boolean isSuccess = false;
		try {
			isSuccess = syncFriendRelations(context);
			if (isSuccess) {
				System.out.println("保存好友列表成功");
			}
		} catch (Exception e) {
		}

		return isSuccess;
	}

	/**
	 * Returns true when the chosen branch completes, when the type matches none of the four codes
	 * (nothing is done), or when a ResultException is thrown. It returns false only for other
	 * exceptions.
	 */
	protected Boolean syncFriendRelations(Context context) {
		GroupDao groupDao = new GroupDao();
		FriendDao friendDao = new FriendDao();
		Boolean updated = false;
		try {
			if ("201".equals(type)) {
				// 同步所有好友列表
				Group<Friend> friends = ApiFacade.getInstance(context).fetchFriends(
						UserDbUtil.getCurrentUser(context).getRegisterName(),
						UserDbUtil.getCurrentUser(context).getPassword(),
						DeviceUtil.getDeviceId(context), "1");
				// Friends already stored are updated with saveFriend, and unknown ones are
				// inserted; resultMessage gets the same text either way.
				for (int a = 0; a < friends.size(); a++) {
					Friend onefriend = friendDao.getFriendById(context, friends
							.get(a).getUserId());

					if (onefriend != null) {
						// 更新
						friendDao.saveFriend(context, friends.get(a));
						resultMessage = friends.get(a).getRegisterName()
								+ " 请求添加您为好友，或已经接受了您的好友申请";
					} else {
						resultMessage = friends.get(a).getRegisterName()
								+ " 请求添加您为好友，或已经接受了您的好友申请";
						// 插入好友
						friendDao.insertFriend(context, friends.get(a));
					}
				}
			} else if ("202".equals(type)) {
				// 同步群组
				FriendGroup group = ApiFacade.getInstance(context).updateGroup(
						UserDbUtil.getCurrentUser(context).getRegisterName(),
						UserDbUtil.getCurrentUser(context).getPassword(),
						DeviceUtil.getDeviceId(context), groupId,
						UserDbUtil.getCurrentUser(context).getSchool_id());
				// 缓存
				PrefUtil.putObject(context, group.getGroupId(), group);
				// 插入或覆盖本地数据库群组及群好友关系
				FriendGroup oldGroup = groupDao.getFriendGroupById(context,
						groupId);
				if (oldGroup != null) {
					// Copies the stored save flag onto the fresh group, so a refresh does not
					// reset it.
					group.setSave(oldGroup.getSave());
					groupDao.updateGroup(context, group);
				} else {
					groupDao.insertGroup(context, group);
				}
				// The group row is written first; saveGroupWithFriends then stores the group
				// together with its member relations.
				new GroupDao().saveGroupWithFriends(context, group);
			} else if ("301".equals(type)) {
				// 根据好友id，拉取好友信息
				Friend friend = ApiFacade.getInstance(context)
						.fetchFriendById(
								UserDbUtil.getCurrentUser(context)
										.getRegisterName(),
								UserDbUtil.getCurrentUser(context).getPassword(),
								DeviceUtil.getDeviceId(context), groupId);
				friendDao.saveFriend(context, friend);
			} else if ("302".equals(type)) {
				// 添加新建的群
				FriendGroup group = ApiFacade.getInstance(context).updateGroup(
						UserDbUtil.getCurrentUser(context).getRegisterName(),
						UserDbUtil.getCurrentUser(context).getPassword(),
						DeviceUtil.getDeviceId(context), groupId,
						UserDbUtil.getCurrentUser(context).getSchool_id());
				// Unlike "202", this does not look for an existing row: the group is cached and
				// saved straight away.
				PrefUtil.putObject(context, group.getGroupId(), group);
				new GroupDao().saveGroupWithFriends(context, group);
			}
			updated = true;
		} catch (ResultException e) {
			// A ResultException still counts as success, and lastException is not set.
			updated = true;
		} catch (Exception e) {
			e.printStackTrace();
			updated = false;
			lastException = e;
		}
		return updated;
	}
}
