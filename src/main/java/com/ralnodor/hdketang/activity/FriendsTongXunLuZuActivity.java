/*
 * All-contacts variant of the shared group list; area 8198 makes loadGroups read the cached tree's
 * allNode.
 */
package com.ralnodor.hdketang.activity;

/**
 * 通讯录“全部联系人”：所有分组的成员合在一个分组里（每人一次）。
 */
public class FriendsTongXunLuZuActivity extends FriendsZuAbstractActivity {

	@Override
	protected int getArea() {
		return 8198;
	}

	@Override
	protected String getTitleText() {
		return "通讯录";
	}

	@Override
	protected String getSearchType() {
		return "";
	}
}
