/*
 * My-groups variant of the shared group list, giving its tree area and title with unrestricted
 * search.
 */
package com.ralnodor.hdketang.activity;

/**
 * 通讯录“我的群组”：自建的群（CG）。
 */
public class FriendsWoDeQunZuActivity extends FriendsZuAbstractActivity {

	@Override
	protected int getArea() {
		return 8200;
	}

	@Override
	protected String getTitleText() {
		return "我的群组";
	}

	@Override
	protected String getSearchType() {
		return "";
	}
}
