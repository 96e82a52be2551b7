/*
 * Adds only a constructor to FriendsTreeAdapter; all behaviour is inherited.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;

/**
 * 老师通讯录（教师分组树）列表，行的显示与 {@link FriendsTreeAdapter} 相同。
 */
public class TeacherContactsAdapter extends FriendsTreeAdapter {

	public TeacherContactsAdapter(Context context) {
		super(context);
	}
}
