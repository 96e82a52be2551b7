package com.ralnodor.hdketang.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.activity.PopDialog;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.ralnodor.hdketang.util.UserDbUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Jobs 24 and 7, the push channel: after sign-in the app starts MsgPushService, which connects its WebSocket
 * (SocketConnectManager / ListenterClient) to the stand-in's push channel and logs in. A notify push makes the
 * app pull the published messages and show a status-bar notification; an error push with code 1000 (logged in
 * elsewhere) shows the forced-logout prompt and stops the push service.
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

	/** Job 24: a leave sent to the teacher is announced by a push; the app pulls it and notifies. */
	@Test
	public void notifyPushPullsThePublishedMessagesAndNotifies() throws Exception {
		server = AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("t_wang", "123456");
		String teacherId = UserDbUtil.getCurrentUser(RuntimeEnvironment.getApplication()).getUserId();
		// the parent's phone sends a leave to the teacher
		AppRunner.postForm(server.urlOf("url_send_for_unxin"), "sender_id=" + seedId("p_li") + "&receiver_user_ids="
				+ teacherId + "&receiver_type=1&message_type=8&text=" + URLEncoder.encode("{\"subject\":\"请假\","
				+ "\"content\":\"孩子发烧，请假一天\",\"url\":[],\"leavestarttime\":\"202612170800\","
				+ "\"leaveendtime\":\"202612171700\"}", "UTF-8"));

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		int pulls = server.posted("url_push_publish_msg").size();
		app.pushWhenLoggedIn("t_wang", notify("105"));
		long end = System.currentTimeMillis() + 5000;
		while (server.posted("url_push_publish_msg").size() == pulls && System.currentTimeMillis() < end) {
			app.settle(50);
		}
		assertTrue("published messages not pulled", server.posted("url_push_publish_msg").size() > pulls);
		app.settle(1000);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertFalse("no status-bar notification", shown.isEmpty());
	}

	/** Job 7: an error push with code 1000 ends the session: prompt, push service stopped, user cleared on OK. */
	@Test
	public void loggedInElsewhereShowsThePromptAndStopsTheService() throws Exception {
		server = AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("p_chen", "654321");

		app.pushWhenLoggedIn("p_chen", "{\"type\":\"error\",\"value\":\"[{\\\"code\\\":\\\"1000\\\",\\\"message\\\":\\\"x\\\"}]\"}");

		assertNotNull("no prompt", app.next(15000));
		assertTrue(app.current() instanceof PopDialog);
		assertEquals("当前账号已在别处登录,您已经被退出,请重新登录!", ((TextView) app.view("tip")).getText().toString());
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertNotNull("push service not stopped", stopped);
		assertEquals(MsgPushService.class.getName(), stopped.getComponent().getClassName());
		app.press("ok");
		assertNull(UserDbUtil.getCurrentUser(RuntimeEnvironment.getApplication()));
	}

	// ------------------------------------------------------------------ helpers

	static String notify(String code) {
		return "{\"type\":\"notify\",\"value\":\"[{\\\"notification\\\":{\\\"type\\\":\\\"" + code
				+ "\\\",\\\"count\\\":1}}]\"}";
	}

	/** The seed id of a user (school-seed.json). */
	static String seedId(String name) throws Exception {
		JSONArray users = new JSONObject(new String(Files.readAllBytes(
				SchoolServer.seedFile(new File(System.getProperty("user.dir"))).toPath()), StandardCharsets.UTF_8))
				.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("name").equals(name)) {
				return users.getJSONObject(i).getString("id");
			}
		}
		throw new IllegalArgumentException(name);
	}
}
