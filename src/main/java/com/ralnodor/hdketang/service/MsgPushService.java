/*
 * Hosts the push connection as a sticky foreground service and holds three alarm-driven broadcast
 * receivers that restart it and drive reconnects, no-answer checks and heartbeats. onCreate, when
 * a user is stored, marks the RTC answer as received, asks for a reconnect, closes any socket,
 * starts the work service and registers screen broadcasts. onDestroy unregisters those broadcasts,
 * releases the database and tears down the connection. Each receiver first starts this service,
 * then calls checkAccount instead of doing socket work when no current user is stored.
 * closeConnection sets stopReconnect before closing, so the socket's onClose does not reconnect.
 */
package com.ralnodor.hdketang.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.ralnodor.hdketang.database.AppDatabase;
import com.ralnodor.hdketang.receiver.ScreenActionReceiver;
import com.ralnodor.hdketang.service.socket.HeartbeatManager;
import com.ralnodor.hdketang.service.socket.PushMessageHandler;
import com.ralnodor.hdketang.service.socket.RtcAlarmManager;
import com.ralnodor.hdketang.service.socket.SocketConnectManager;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.FileLogger;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;

import io.vov.vitamio.utils.Log;

import java.util.Date;

public class MsgPushService extends Service {
	/**
	 * In the code shown, this instance is used only through getInstance().getClass() to build
	 * intents that start this service.
	 */
	private static MsgPushService instance = new MsgPushService();
	/**
	 * The process id also serves as the foreground notification id passed to startForeground.
	 */
	private final int pid = android.os.Process.myPid();

	public static MsgPushService getInstance() {
		try {
			if (instance == null) {
				instance = new MsgPushService();
			}
		} catch (Exception e) {
			MsgPushService.getInstance();
		}
		return instance;
	}

	/**
	 * 启动前台服务
	 */
	@SuppressWarnings("deprecation")
	private void startForegroundNotification() {
		// 如果API等级18以下 仅仅开启本身的前台服务
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			startForeground(pid, new Notification());
		} else {
			// 如果API等级在18以上 开启本身的前台服务 并且开启另外一个服务
			startService(new Intent(this, BackgroundService.class));
			startForeground(pid, new Notification());
		}
	}

	// 关闭数据库
	private void closeDatabase() {
		Logger.logInfo("关闭后台数据库");
		FileLogger.writeLog("关闭后台数据库");
		// The database is released only when getInstance returns a non-null instance.
		AppDatabase appDatabase = AppDatabase.getInstance(MsgPushService.this);
		if (appDatabase != null) {
			appDatabase.release(MsgPushService.this);
		}
	}

	// 程序结束后关闭链接
	public void closeConnection(final Context serviceContext) {
		try {
			Logger.logInfo("关闭websocket连接");
			FileLogger.writeLog("关闭websocket连接");
			ListenterClient listenterClient = SocketConnectManager
					.getInstance().getSocketClient();
			Logger.logInfo(listenterClient);
			if (listenterClient != null) {
				// Setting the flag before closeOldSocket makes the socket's onClose return before
				// errorReconnect and the close-rate count.
				listenterClient.setStopReconnect(true);
				SocketConnectManager.getInstance().closeOldSocket(
						SocketConnectManager.getInstance().getSocketClient());
				// Clearing the held client means XinTiaoRTCReceiver's connect-time check, which
				// tests for null first, falls through to sendHeartbeat.
				SocketConnectManager.getInstance().setSocketClient(null);
			}
			// 取消检测服务应答计划
			RtcAlarmManager.getInstance().cancelRtcAlarm(serviceContext);
			// 取消重连的alarm
			SocketConnectManager.getInstance().cancelReconnectAlarm(
					serviceContext);
			// 取消心跳保持网络连接计划
			HeartbeatManager.getInstance().cancelHeartbeat(serviceContext);
		} catch (Exception io) {
			io.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	// 定时去建立连接重连
	public static class JianLiLianJieRTCReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			FileLogger.writeLog("建立连接定时器被触发 ");
			// Starting the service by class first means the alarm also brings back a stopped
			// service before any connect work.
			Intent i = new Intent(context, MsgPushService.getInstance()
					.getClass());
			context.startService(i);
			try {
				if (UserDbUtil.getCurrentUser(context)==null) {
					PushMessageHandler.getInstance().checkAccount(context);
				}else{
					SocketConnectManager.getInstance().startWorkService(context);
				}
			} catch (Exception xe) {
				xe.printStackTrace();
			}
		}
	}

	// 定时去检查服务器应答情况
	public static class JianCeFuWuQiYingDaRTCReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			FileLogger.writeLog("无应答定时器被触发 ");
			Intent i = new Intent(context, MsgPushService.getInstance()
					.getClass());
			context.startService(i);
			try {
				if (UserDbUtil.getCurrentUser(context)==null) {
					PushMessageHandler.getInstance().checkAccount(context);
				}else{
					// A true answering flag skips the reconnect; onCreate sets it to true when a
					// user is stored.
					if (HeartbeatManager.getInstance().isRtcAnswering()) {
						FileLogger.writeLog("收到应答标志位是真，不执行真正的无应答重连操作 ");
					} else {
						// step1 重连
						SocketConnectManager.getInstance()
								.errorReconnect(context);
						// The retry count is set to 1 before type 3 makes WorkIntentService call
						// restartConnection; onOpen later resets it to 0.
						SocketConnectManager.getInstance().setRetryCount(1);
						Intent intent3 = new Intent(context,
								WorkIntentService.class);
						Bundle bundle = new Bundle();
						bundle.putInt("type", 3);
						intent3.putExtras(bundle);
						WorkIntentService.runService(context, intent3);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				FileLogger.writeLog("检测服务应答发生异常");
			}
		}
	}

	// 定时去发心跳
	public static class XinTiaoRTCReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			try {
				FileLogger.writeLog("心跳定时器被触发 ");
				Intent i = new Intent(context, MsgPushService.getInstance()
						.getClass());
				context.startService(i);
				FileLogger.writeLog("设置心跳时间结束");
				
				// 下次心跳
				if (UserDbUtil.getCurrentUser(context)==null) {
					FileLogger.writeLog("发心跳时 user is null,直接返回");
					PushMessageHandler.getInstance().checkAccount(context);
				} else if (SocketConnectManager.getInstance()
						.getSocketClient() != null
						&& System.currentTimeMillis()
								- SocketConnectManager.getInstance()
										.getSocketClient().getLastConnectTime() < 10 * 1000) {
					FileLogger.writeLog("发心跳时离连接成功时间太短,直接返回");
				}else{
					HeartbeatManager.getInstance().sendHeartbeat(context);
				}
			} catch (Exception xe) {
				xe.printStackTrace();
				FileLogger.writeLog("心跳定时器执行出现异常 ");

			}
		}
	}

	@Override
	public void onCreate() {
		Log.e("MsgPushService onCreate创建", "");
		try {
			FileLogger.writeLog("msgPushService onCreate");
			if (UserDbUtil.getCurrentUser(MsgPushService.this)!=null) {
				FileLogger.writeLog("user not null");
				// The flag is set before connecting, so a no-answer alarm that fires while the
				// connection is being made does not force another reconnect.
				HeartbeatManager.getInstance().setRtcAnswering(true);
				SocketConnectManager.getInstance().errorReconnect(this);
				FileLogger.writeLog("onCreate直接建立连接:"+ DateUtil2.formatDate(new Date(),"MM-dd HH:mm:ss"));
				SocketConnectManager.getInstance().closeSocket(MsgPushService.this);
				SocketConnectManager.getInstance().startWorkService(this);
				// 注册广播监听
				ScreenActionReceiver.getInstance().register(this);
			}else{
				FileLogger.writeLog("user is null");
			}
		} catch (Exception e2) {
			FileLogger.writeLog("onCreate 异常");
		}
	
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			Logger.logInfo("停止后台服务");
			FileLogger.writeLog("停止后台服务");
			// 取消广播监听
			ScreenActionReceiver.getInstance().unregister(this);
			FileLogger.writeLog("msgpushservice onDestroy");
			Logger.logInfo("msgpushservice onDestroy");
			// 关闭数据库
			closeDatabase();
			// 关闭connection连接
			closeConnection(MsgPushService.this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Logger.logInfo("MsgPushService onStart");
		PushMessageHandler.getInstance().restartHeartbeatIfStale(
				MsgPushService.this);
	}

	@Override
	// Android4.3以后 启动前台service 需要在前台启动一个后台service
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.logInfo("MsgPushService onStartCommand");
		FileLogger.writeLog("MsgPushService onStartCommand");
		// super.onStartCommand calls onStart, so restartHeartbeatIfStale runs on every start
		// request before the service goes to the foreground.
		super.onStartCommand(intent, flags, startId);
		startForegroundNotification();
		// START_STICKY asks the system to recreate the service after it is killed, passing a null
		// intent.
		return START_STICKY;
	}
}
