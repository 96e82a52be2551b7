/*
 * Teacher-group variant of the shared group list: it supplies its tree area, its title and, for
 * search, the default role from AppConfig.
 */
package com.ralnodor.hdketang.activity;

import com.ralnodor.hdketang.util.AppConfig;

/**
 * 通讯录“教师组”：老师看到全体教师（虚拟分组），其他用户看到各班的教师班组（TG），搜索只查老师。
 */
public class FriendsJiaoShiZuActivity extends FriendsZuAbstractActivity {

	@Override
	protected int getArea() {
		return 8199;
	}

	@Override
	protected String getTitleText() {
		return "教师组";
	}

	@Override
	protected String getSearchType() {
		return AppConfig.getInstance().getDefaultRole();
	}
}
