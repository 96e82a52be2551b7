/*
 * Finishes the hosting Activity after five minutes with no reported activity. Each onActivity call
 * restarts the countdown. onPause cancels it and onResume restarts it with the full delay.
 * shutdown stops it for good. The task is posted on the main looper, so finish() runs on the UI
 * thread.
 */
package com.ralnodor.hdketang.activity.qrcode;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 扫码界面长时间没有识别到东西时关闭界面（省电）：每次有动作（onActivity）重新计时，
 * 界面在后台时（onPause 到 onResume 之间）不计时，shutdown 后不再计时。
 */
public class InactivityTimer {

	/** 5 分钟无动作后关闭 */
	static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Context context;
	/**
	 * The main-looper handler makes finishTask run on the UI thread whichever thread calls
	 * onActivity.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean paused = false;
	private boolean shutdown = false;

	private final Runnable finishTask = new Runnable() {
		@Override
		public void run() {
			if (context instanceof Activity) {
				((Activity) context).finish();
			}
		}
	};

	public InactivityTimer(Context context) {
		this.context = context;
		// The countdown starts as soon as the timer is constructed.
		onActivity();
	}

	/** 有动作：重新计时 */
	public synchronized void onActivity() {
		// Any pending task is removed before reposting, so only one countdown exists at a time.
		handler.removeCallbacks(finishTask);
		if (!paused && !shutdown) {
			handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
		}
	}

	public synchronized void onPause() {
		paused = true;
		handler.removeCallbacks(finishTask);
	}

	public synchronized void onResume() {
		paused = false;
		onActivity();
	}

	public synchronized void shutdown() {
		// The flag keeps later onActivity or onResume calls from scheduling again.
		shutdown = true;
		handler.removeCallbacks(finishTask);
	}
}
