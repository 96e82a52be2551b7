/*
 * Student-group variant of the shared group list: it supplies its tree area, its title and, for
 * search, the student role from AppConfig.
 */
package com.ralnodor.hdketang.activity;

import com.ralnodor.hdketang.util.AppConfig;

/**
 * 通讯录“学生组”：各班的学生分组（名称以学生组结尾的班组），搜索只查学生。
 */
public class FriendsXueShengZuActivity extends FriendsZuAbstractActivity {

	@Override
	protected int getArea() {
		return 8201;
	}

	@Override
	protected String getTitleText() {
		return "学生组";
	}

	@Override
	protected String getSearchType() {
		return AppConfig.getInstance().getStudentRole();
	}
}
