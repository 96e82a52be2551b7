/*
 * Declares only these three calls; how screens are held and data cleared is left to implementers.
 */
package com.valrivel.register.cache;

import android.app.Activity;
import android.content.Context;

/**
 * 注册流程的界面栈：登记流程中的界面、一次关闭它们，并清空已填写的注册数据。
 */
public interface ActivityStackOwner {
	void addActivity(Activity a);

	void finishAll();

	void clearRegisterData(Context c);
}
