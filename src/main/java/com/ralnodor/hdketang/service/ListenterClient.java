/*
 * Wraps a Java-WebSocket client for the push connection and feeds its callbacks into the socket
 * singletons. onOpen records the connect time, starts a five-minute heartbeat, cancels the
 * reconnect alarm, sends the login message and resets the retry count. onMessage re-arms the
 * heartbeat on every frame and dispatches on the frame's type field. onClose checks the account,
 * stops, or asks for a reconnect that is gated by a close-rate window. The stopReconnect flag, set
 * from outside, lets a deliberate close end without reconnecting.
 */
package com.ralnodor.hdketang.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralnodor.hdketang.service.socket.HeartbeatManager;
import com.ralnodor.hdketang.service.socket.PushMessageHandler;
import com.ralnodor.hdketang.service.socket.PushMessageHelper;
import com.ralnodor.hdketang.service.socket.RtcAlarmManager;
import com.ralnodor.hdketang.service.socket.SocketConnectManager;
import com.ralnodor.hdketang.util.FileLogger;
import com.ralnodor.hdketang.util.UserDbUtil;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class ListenterClient extends WebSocketClient {

	private Context context;
	private MsgPushService service;
	private String userName;
	private boolean stopReconnect = false;
	/**
	 * Starts at construction time and is reset in onOpen; XinTiaoRTCReceiver skips a heartbeat
	 * within 10 s of it.
	 */
	private long lastConnectTime = System.currentTimeMillis();

	private int closeCount = 0;
	private long windowStart = 0;

	/**
	 * Counts closes that come within 10 s of the previous close, because windowStart is moved to
	 * now on every call. It returns false once the count passes 5 and then resets it. Example: the
	 * last close was 3 s ago and closeCount is 5, so the count becomes 6, b is false and the count
	 * returns to 0. A close more than 10 s after the last one sets the count to 0 and returns
	 * true. The first call always returns true, because windowStart starts at 0.
	 */
	private boolean closeByServer() {
		if (System.currentTimeMillis() - windowStart < 10 * 1000) {
			this.closeCount = closeCount + 1;
		} else {
			closeCount = 0;
		}
		// 10秒被服务器5次以内关闭就立即连接
		boolean b = closeCount <= 5;
		if (b) {
			windowStart = System.currentTimeMillis();
		} else {
			closeCount = 0;
			windowStart = System.currentTimeMillis();
		}
		return b;
	}

	public long getLastConnectTime() {
		return lastConnectTime;
	}

	public void setLastConnectTime(long lastConnectTime) {
		this.lastConnectTime = lastConnectTime;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setService(MsgPushService service) {
		this.service = service;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setStopReconnect(boolean b) {
		FileLogger.writeLog("setStopCallErrorReConnect:" + b);
		stopReconnect = b;
	}

	public Context getContext() {
		return context;
	}

	public MsgPushService getService() {
		return service;
	}

	public boolean isStopReconnect() {
		return stopReconnect;
	}

	public ListenterClient(URI serverUri, Draft draft, int timeout) {
		super(serverUri, draft, null, timeout);
	}

	// 连接关闭回调
	@Override
	public void onClose(int arg0, String arg1, boolean arg2) {
		FileLogger.writeLog("[onClose回调 ,socket对象是:" + this + "][状态码:" + arg0 + "][关闭原因:"
				+ arg1 + "]");
		// With no current user, no reconnect is tried and only the account check runs.
		if (UserDbUtil.getCurrentUser(context)==null) {
			PushMessageHandler.getInstance().checkAccount(context);
		}else{
			// A true flag returns here, so neither errorReconnect nor the close-rate count runs
			// for a deliberate close.
			if (stopReconnect == false) {
				FileLogger.writeLog("onClose 回调errorReConnect:");
				SocketConnectManager.getInstance().errorReconnect(context);
			} else {
				FileLogger.writeLog("onClose 不回调errorReConnect:");
				return;
			}
			FileLogger.writeLog("onClose 开始处理连接成功立即被服务器关闭");
			boolean b = closeByServer();
			if (b) {
				FileLogger.writeLog("onClose 10秒内没有被服务器关闭5次以上立即连接");
				SocketConnectManager.getInstance().startWorkService(context);
			} else {
				FileLogger.writeLog("onClose 10秒内没有被服务器关闭5次以上不立即连接，等待下次建连接心跳建连接");
			}
		}
	}

	// 打开之后发往服务器登录信息
	@Override
	public void onOpen(ServerHandshake arg0) {
		FileLogger.writeLog("连接成功:socket对象是:" + this);
		setLastConnectTime(System.currentTimeMillis());
		// Acts on this object, so the flag and the login go to the socket that has just opened.
		this.setStopReconnect(false);
		// Arms the same 300000 ms heartbeat that onMessage re-arms on each received frame.
		HeartbeatManager.getInstance().startHeartbeat(context, 5 * 60 * 1000);
		SocketConnectManager.getInstance().cancelReconnectAlarm(context);
		this.send(SocketConnectManager.getInstance().buildLoginMessage(
						context));
		// The retry count goes back to 0 once login is sent; the no-answer receiver in
		// MsgPushService sets it to 1 before a restart.
		SocketConnectManager.getInstance().setRetryCount(0);
	}

	// 连接是收到服务器返回信息
	@Override
	public void onMessage(String message) {
		try {
			FileLogger.writeLog("onMessage收到 服务器消息 ， 内容:" + message);
			// 5分钟后发送心跳信息
			HeartbeatManager.getInstance().startHeartbeat(context, 5 * 60 * 1000);
			PushMessageHandler.getInstance().setLastHeartbeatTime(
					System.currentTimeMillis());
			// Both keys are read with getString, so a frame missing type or value throws
			// JSONException. The catch only prints it, after the heartbeat time has already been
			// updated.
			JSONObject json = new JSONObject(message);
			String type = json.getString("type");
			String value = json.getString("value");
			if (type.equals("ping")) {
				FileLogger.writeLog("收到服务器心跳 确认 :");
				RtcAlarmManager.getInstance().cancelRtcAlarm(context);
			} else if (type.equals("server_ping")) {
				FileLogger.writeLog("收到服务器发送的探测连接是否存在");
				Intent intent = new Intent(context, WorkIntentService.class);
				Bundle bundle = new Bundle();
				// Type 5 makes WorkIntentService call replyServerPing on its worker thread instead
				// of on this socket callback.
				bundle.putInt("type", 5);
				intent.putExtras(bundle);
				WorkIntentService.runService(context, intent);
			} else if (type.equals("error")) {
				FileLogger.writeLog("收到error消息：" + json.toString()+"socket对象是:" + this);
				PushMessageHandler.getInstance().handleResultCodes(context,
						json);
			} else if (type.equals("notify")) {
				// notify, pat_notify, notify_msg and lbs all take this same dispatchAsync path
				// with the whole JSON object.
				PushMessageHandler.getInstance().dispatchAsync(context, json);
			} else if (type.equals("pat_notify")) {
				PushMessageHandler.getInstance().dispatchAsync(context, json);
			} else if (type.equals("notify_msg")) {
				PushMessageHandler.getInstance().dispatchAsync(context, json);
			} else if (type.equals("lbs")) {
				PushMessageHandler.getInstance().dispatchAsync(context, json);
			} else if (type.equals("un")) {
				// An un frame stores its value as userName, which getUserName returns.
				setUserName(value);
			}
		} catch (Exception e) {
			System.out.println("received : " + message);
			e.printStackTrace();
		}
	}

	@Override
	public void onError(Exception arg0) {
	}

	/**
	 * 主动去拉取消息
	 */
	public static class ZhuDongGetMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			FileLogger.writeLog("主动获取消息 ");
			try {
				// Mirrors onClose: sendNotifications runs only when a current user is stored, and
				// otherwise the account check runs.
				if (UserDbUtil.getCurrentUser(context)==null) {
					PushMessageHandler.getInstance().checkAccount(context);
				}else{
					PushMessageHelper.getInstance().sendNotifications(context);
				}
			} catch (Exception xe) {
				xe.printStackTrace();
			}
		}
	}
}
