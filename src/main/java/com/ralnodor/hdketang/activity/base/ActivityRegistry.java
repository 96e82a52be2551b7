/*
 * Keeps one process-wide list of weak references to open activities, so that logout and
 * authentication failure can close them all and restart from the launcher entry. BaseActivity and
 * BaseFragmentActivity register in onCreate and unregister in onDestroy. Entries whose activity
 * has been collected are pruned on register, unregister and size. logout cancels requests, clears
 * the user, releases the database, stops the push service, calls finishAll and relaunches;
 * onAuthFailed shows a toast first and then calls logout.
 */
package com.ralnodor.hdketang.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.ralnodor.hdketang.database.AppDatabase;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.http.RequestManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 记录打开的界面, 用于退出登录、被挤下线、认证失效时一次关闭全部界面。
 * 只保存弱引用, 界面销毁后自动移除。
 */
public class ActivityRegistry {

	private static final ActivityRegistry instance = new ActivityRegistry();

	/**
	 * Guarded by this instance's monitor: every access runs inside a synchronized method or block.
	 */
	private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

	private ActivityRegistry() {
	}

	public static ActivityRegistry getInstance() {
		return instance;
	}

	/** 登记界面; 非 Activity 的 context 忽略, 重复登记只保留一份 */
	public synchronized void register(Context context) {
		// Application and service contexts are skipped, so finishAll never tries to finish them.
		if (!(context instanceof Activity)) {
			return;
		}
		purge();
		// Compared by identity, so registering the same activity a second time adds nothing.
		for (WeakReference<Activity> ref : activities) {
			if (ref.get() == context) {
				return;
			}
		}
		activities.add(new WeakReference<Activity>((Activity) context));
	}

	public synchronized void unregister(Context context) {
		Iterator<WeakReference<Activity>> it = activities.iterator();
		while (it.hasNext()) {
			Activity a = it.next().get();
			if (a == null || a == context) {
				it.remove();
			}
		}
	}

	/** 当前登记的(未销毁的)界面数 */
	public synchronized int size() {
		purge();
		return activities.size();
	}

	/** 关闭所有登记的界面 */
	public void finishAll(Context context) {
		List<Activity> list = new ArrayList<Activity>();
		// Live activities are copied and the list is cleared under the lock, then finished outside
		// it, so no lock is held while calling into activities.
		synchronized (this) {
			for (WeakReference<Activity> ref : activities) {
				Activity a = ref.get();
				if (a != null) {
					list.add(a);
				}
			}
			activities.clear();
		}
		for (Activity a : list) {
			if (!a.isFinishing()) {
				a.finish();
			}
		}
	}

	/** 推送服务 (service.MsgPushService) */
	static final String PUSH_SERVICE = "com.ralnodor.hdketang.service.MsgPushService";

	/**
	 * 退出登录: 取消所有请求(旧用户的应答不再送达), 清除当前用户, 关闭他的数据库(下一个登录的用户打开自己的,
	 * 见 OrmHelper; 推送服务结束时 MsgPushService 也这样做), 停止推送服务, 关闭所有界面并从启动页重新进入
	 * (没有当前用户时启动页转到登录页)。
	 */
	public void logout(Context context) {
		// If getApplicationContext returns null, the passed context is used for the rest of the
		// logout.
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		RequestManager.cancelAll();
		UserDbUtil.clearUsers(appContext);
		AppDatabase.getInstance(appContext).release(appContext);
		try {
			// If stopping the service throws, the exception is printed and the logout goes on.
			appContext.stopService(new Intent().setClassName(appContext, PUSH_SERVICE));
		} catch (Exception e) {
			e.printStackTrace();
		}
		finishAll(context);
		// Null when the package has no launcher activity; in that case nothing is started.
		Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
		if (intent != null) {
			// NEW_TASK is needed to start from the application context, and CLEAR_TASK removes
			// whatever was left in the old task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			appContext.startActivity(intent);
		}
	}

	/**
	 * 单点登录认证失效(账号密码已改或账号停用): 提示后退出登录。
	 */
	public void onAuthFailed(Context context) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// The toast uses the application context, so it stays visible after logout finishes every
		// activity.
		Toast.makeText(appContext, "登录已失效,请重新登录!", Toast.LENGTH_LONG).show();
		logout(context);
	}

	private void purge() {
		Iterator<WeakReference<Activity>> it = activities.iterator();
		while (it.hasNext()) {
			if (it.next().get() == null) {
				it.remove();
			}
		}
	}
}
