/*
 * Starts the push service class each time the scheduled job fires, logs the start and marks the
 * job finished. The work runs under a lock on the class object, so overlapping job starts run one
 * at a time.
 */
package com.ralnodor.hdketang.service;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.ralnodor.hdketang.util.PushServiceLogger;

import java.util.LinkedList;

@SuppressLint("NewApi")
public class JobCastielService extends JobService {

	private int jobIdCounter = 0;
	@SuppressLint("NewApi")
	private final LinkedList<JobParameters> pendingJobs = new LinkedList<JobParameters>();

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		synchronized (JobCastielService.class) {
			Intent intent = new Intent(JobCastielService.this,
					MsgPushService.getInstance().getClass());
			startService(intent);
			PushServiceLogger.writePushLog("JobService启动MsgPushService");
			// Passing false asks for no retry of this run, and a periodic job still fires again on
			// its next period.
			jobFinished(params, false);
		}
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return true;
	}
}
