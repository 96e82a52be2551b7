/*
 * Runs connection work off the main thread. Callers put an int type extra into an intent and pass
 * it to runService, which starts this IntentService. onHandleIntent maps type 1 to
 * startConnectThread, 3 to restartConnection and 5 to replyServerPing; any other value does
 * nothing.
 */
package com.ralnodor.hdketang.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.ralnodor.hdketang.service.socket.HeartbeatManager;
import com.ralnodor.hdketang.service.socket.SocketConnectManager;
import com.ralnodor.hdketang.util.FileLogger;

public class WorkIntentService extends IntentService {
	// ~ Static fields/initializers
	// =============================================

	static final String wakefulServiceName = "com.commonsware.cwac.wakeful.WakefulIntentService";
	private static String tag;

	private static volatile PowerManager.WakeLock wakeLock = null;

	// ~ Constructor
	// ================================================================

	public WorkIntentService() {
		super("yyyuyyyyyyyyy");
	}

	public static synchronized PowerManager.WakeLock getWakeLock(
			Context context) {
		return (wakeLock);
	}

	@SuppressLint("Wakelock")
	public static void runService(Context context, Intent i) {
		context.startService(i);
	}

	public static void releaseWakeLock(Context context) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		FileLogger.writeLog("intentService onCreate()");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// An intent without extras leaves bundle null, and the resulting exception is caught
			// and printed like any failure from the calls below.
			Bundle bundle = intent.getExtras();
			int type = bundle.getInt("type");
			// A missing type key reads as 0, which matches no branch. IntentService handles queued
			// intents one at a time, so these actions never overlap inside this service.
			if (type == 1) {
				// 直接建立链接
				SocketConnectManager.getInstance().startConnectThread(this);
			} else if (type == 3) {
				// 重连；
				SocketConnectManager.getInstance().restartConnection(this);
			} else if (type == 5) {
				// 收到服务器探测请求，做应答。
				HeartbeatManager.getInstance().replyServerPing(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
