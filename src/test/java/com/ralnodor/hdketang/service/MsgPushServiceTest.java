package com.ralnodor.hdketang.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.activity.ChatDetailActivityTest;
import com.ralnodor.hdketang.activity.PopDialog;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.ralnodor.hdketang.util.UserDbUtil;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.net.URLEncoder;

/**
 * The push channel: after sign-in the app starts MsgPushService, which connects its WebSocket
 * (SocketConnectManager / ListenterClient) to the stand-in's push channel and logs in. The notify the server
 * pushes for a leave makes the app pull the published messages and show a status-bar notification; the error
 * 1000 it pushes when the account logs in on another phone shows the forced-logout prompt and stops the push
 * service.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgPushServiceTest {

	private AppRunner app;
	private SchoolServer server;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	/** A leave the parent's phone sends makes the server push the teacher's; the app pulls it and notifies. */
	@Test
	public void notifyPushPullsThePublishedMessagesAndNotifies() throws Exception {
		server = AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("t_wang", "123456");
		app.pushWhenLoggedIn("t_wang", ChatDetailActivityTest.PING);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int before = shadowOf(nm).getAllNotifications().size();
		int pulls = server.posted("url_push_publish_msg").size();
		// the parent's phone sends a leave to the teacher
		AppRunner.postForm(server.urlOf("url_send_for_unxin"), "sender_id=2001&receiver_user_ids=1001&receiver_type=1"
				+ "&message_type=8&text=" + URLEncoder.encode("{\"subject\":\"请假\",\"content\":\"孩子发烧，请假一天\","
				+ "\"url\":[],\"leavestarttime\":\"202612170800\",\"leaveendtime\":\"202612171700\"}", "UTF-8"));

		long end = System.currentTimeMillis() + 5000;
		while (server.posted("url_push_publish_msg").size() == pulls && System.currentTimeMillis() < end) {
			app.settle(50);
		}
		assertTrue("published messages not pulled", server.posted("url_push_publish_msg").size() > pulls);
		app.settle(1000);
		assertTrue("no status-bar notification", shadowOf(nm).getAllNotifications().size() > before);
	}

	/**
	 * Forced logout: p_chen signs in on another phone, whose app logs in on the push channel; the server tells this
	 * phone (error 1000), which shows the prompt, stops the push service and clears the user on OK.
	 */
	@Test
	public void loggedInElsewhereShowsThePromptAndStopsTheService() throws Exception {
		server = AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("p_chen", "654321");
		app.pushWhenLoggedIn("p_chen", ChatDetailActivityTest.PING);
		String lp = UserDbUtil.getCurrentUser(RuntimeEnvironment.getApplication()).getDomain().getLp_url();
		WebSocketClient other = new WebSocketClient(new URI(lp.replaceFirst("^http", "ws") + "/notification/listenWebSocket")) {
			public void onOpen(ServerHandshake handshake) {
			}

			public void onMessage(String message) {
			}

			public void onClose(int code, String reason, boolean remote) {
			}

			public void onError(Exception ex) {
			}
		};
		assertTrue(other.connectBlocking());
		other.send("{\"type\":\"login\",\"value\":{\"user_name\":\"p_chen\",\"device_identifier\":\"another-phone\","
				+ "\"device_type\":\"2\"}}");

		assertNotNull("no prompt", app.next(15000));
		other.close();
		assertTrue(app.current() instanceof PopDialog);
		assertEquals("当前账号已在别处登录,您已经被退出,请重新登录!", ((TextView) app.view("tip")).getText().toString());
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertNotNull("push service not stopped", stopped);
		assertEquals(MsgPushService.class.getName(), stopped.getComponent().getClassName());
		app.press("ok");
		assertNull(UserDbUtil.getCurrentUser(RuntimeEnvironment.getApplication()));
	}
}
