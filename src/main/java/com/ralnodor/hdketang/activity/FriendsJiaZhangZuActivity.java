/*
 * Parent-group variant of the shared group list: it supplies its tree area, its title and, for
 * search, the parent role from AppConfig.
 */
package com.ralnodor.hdketang.activity;

import com.ralnodor.hdketang.util.AppConfig;

/**
 * 通讯录“家长组”：各班的家长分组（名称以家长组结尾的班组），搜索只查家长。
 */
public class FriendsJiaZhangZuActivity extends FriendsZuAbstractActivity {

	@Override
	protected int getArea() {
		return 8197;
	}

	@Override
	protected String getTitleText() {
		return "家长组";
	}

	@Override
	protected String getSearchType() {
		return AppConfig.getInstance().getParentRole();
	}
}
