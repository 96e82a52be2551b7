/*
 * Schedules periodic restarts of the push service on each start command. On API 21 and above it
 * schedules a persisted five-minute job that runs JobCastielService. On older releases it sets a
 * repeating RTC_WAKEUP alarm that starts MsgPushService directly.
 */
package com.ralnodor.hdketang.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.ralnodor.hdketang.util.PushServiceLogger;

/**
 * 拉活服务
 */

@SuppressLint("NewApi")
public class StartMsgPushService extends Service {

	/**
	 * Incremented on each buildJobInfo call, so repeated start commands in one instance schedule
	 * jobs with new ids 0, 1, 2 and so on.
	 */
	private int nextJobId = 0;

	public JobInfo buildJobInfo() {
		JobInfo.Builder builder = new JobInfo.Builder(nextJobId++,
				new ComponentName(this, JobCastielService.class));
		// Persisted jobs survive a device reboot, and the scheduler requires the
		// RECEIVE_BOOT_COMPLETED permission for them.
		builder.setPersisted(true);
		// 1000 * 60 * 5 = 300000 ms, the same five minutes used by the alarm path.
		builder.setPeriodic(1000 * 60 * 5);
		return builder.build();
	}

	@SuppressLint("NewApi")
	public void scheduleJob(JobInfo info) {
		JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		jobScheduler.schedule(info);
	}

	/**
	 * 为了5.0以前启动service
	 *
	 * @param context
	 */
	public void scheduleAlarm(Context context, int interval) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Request code 4 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time, so a
		// repeated call replaces the existing alarm instead of adding another.
		PendingIntent operation = PendingIntent.getService(context, 4,
				new Intent(context, MsgPushService.getInstance().getClass()),
				PendingIntent.FLAG_UPDATE_CURRENT);
		// The first run is due at once, then every interval ms, which is 300000 when called from
		// onStartCommand.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis(), interval, operation);
		PushServiceLogger.writePushLog("AlarmManager RTC启动MsgPushService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Above KITKAT_WATCH means API 21 (Android 5.0) and above.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			PushServiceLogger.writePushLog("5.0以后采用jobscheduler机制拉活service");
			scheduleJob(buildJobInfo());
		} else {
			PushServiceLogger.writePushLog("5.0以下使用Alarm机制拉活Service");
			scheduleAlarm(this, 1000 * 60 * 5);
		}
		return START_STICKY;
	}
}
