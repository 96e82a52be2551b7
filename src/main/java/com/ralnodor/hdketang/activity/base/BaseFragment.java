/*
 * Base for fragments that must know when they are really visible. Visibility is derived from three
 * flags: view created, resumed, and the user-visible hint. onVisibilityChanged is called only when
 * the combined state flips. The fragment registers a receiver for
 * BaseActivity.ACTION_MESSAGES_SYNCED on its host between onAttach and onDetach, and that receiver
 * calls reloadAll.
 */
package com.ralnodor.hdketang.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * 作业页签等 Fragment 的基类。
 * activity: 宿主界面; prepared: 视图已创建; resumed: 处于 onResume 与 onPause 之间。
 * 对用户可见状态变化时(页签切换、界面前后台)调用 onVisibilityChanged(), 只在状态真正改变时调用一次。
 * 推送同步存下新数据后 (BaseActivity.ACTION_MESSAGES_SYNCED) 调用 reloadAll()。
 */
public class BaseFragment extends Fragment {

	protected BaseFragmentActivity activity;
	protected boolean prepared;
	protected boolean resumed;
	private boolean visible;

	private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reloadAll();
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException when the host is not a BaseFragmentActivity. The
		// field is not cleared in onDetach.
		this.activity = (BaseFragmentActivity) activity;
		IntentFilter filter = new IntentFilter(BaseActivity.ACTION_MESSAGES_SYNCED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.registerReceiver(syncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.registerReceiver(syncReceiver, filter);
		}
	}

	@Override
	public void onDetach() {
		try {
			activity.unregisterReceiver(syncReceiver);
		} catch (IllegalArgumentException e) {
			// 未注册
		}
		super.onDetach();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		prepared = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		// If the hint is false here, visibility is reported later by setUserVisibleHint.
		if (getUserVisibleHint()) {
			dispatchVisibility(true);
		}
	}

	@Override
	public void onPause() {
		resumed = false;
		// Always reports hidden, so a page that is showing when its host pauses gets
		// onVisibilityChanged(false).
		dispatchVisibility(false);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		prepared = false;
		super.onDestroyView();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Before the view exists or while paused, the hint is only stored; onResume reads it
		// later. For example, switching to a tab while resumed turns visible from false to true
		// and calls onVisibilityChanged(true) once.
		if (prepared && resumed) {
			dispatchVisibility(isVisibleToUser);
		}
	}

	private void dispatchVisibility(boolean nowVisible) {
		// Repeated reports of the same state are dropped.
		if (visible != nowVisible) {
			visible = nowVisible;
			onVisibilityChanged(nowVisible);
		}
	}

	/** 对用户可见(true)/不可见(false) */
	public void onVisibilityChanged(boolean visible) {
		setEventBusActive(visible);
	}

	/** 可见时接收事件, 不可见时停止 */
	public void setEventBusActive(boolean active) {
	}

	/** 宿主要求刷新(如收到新消息), 子类重新加载数据 */
	public void refresh() {
		onPageReload();
	}

	public void onPageReload() {
	}

	/** 推送同步存下新数据后调用, 子类忘掉打开过的项, 从第一页重新载入 */
	public void reloadAll() {
		resetAndReload();
	}

	public void resetAndReload() {
	}

	public Context getContext() {
		return activity;
	}
}
