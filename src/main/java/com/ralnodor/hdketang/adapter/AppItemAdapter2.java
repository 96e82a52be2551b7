/*
 * Same grid as AppListAdapter, but it also shows each app's description under its name.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;

/**
 * 应用首页第二、三行（教学助手等）的应用网格：与 {@link AppListAdapter} 相同，另在名称下显示应用说明。
 */
public class AppItemAdapter2 extends AppListAdapter {

	public AppItemAdapter2(Context context) {
		super(context);
	}

	@Override
	protected boolean showsDescription() {
		return true;
	}
}
