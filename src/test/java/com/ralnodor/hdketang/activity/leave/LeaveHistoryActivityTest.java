package com.ralnodor.hdketang.activity.leave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Jobs 44 and 45, leave: a parent requests leave from the leave list (LeavePublishActivity sends a message of
 * type 8 to the child's class teacher through url_send_for_unxin, and keeps it in the list); the teacher gets
 * the leave by push, sees it in the "批假" list, approves it, and the status comes back through the status sync
 * (LeaveStatusTask, url_push_queryReplyStatus), which closes the approval.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveHistoryActivityTest {

	private static final String REASON = "孩子发烧，请假一天";

	private AppRunner app;
	private SchoolServer server;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	/** Job 44: the parent's leave goes to the class teacher as type 8 with its time range, and is listed. */
	@Test
	public void parentRequestsLeaveFromTheList() throws Exception {
		server = AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("p_li", "123456");
		app.start(app.intentFor(".activity.leave.LeaveHistoryActivity").putExtra("message_type", 19)
				.putExtra("title", "请假"));
		app.press("btn_right");
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.leave.LeavePublishActivity"));
		String teacher = ((TextView) app.view("tv_sc_content")).getText().toString();
		assertFalse("no receiver", teacher.isEmpty());
		app.type("et_edit_message", REASON);
		// what the time pickers write
		((TextView) app.view("tv_start_time")).setText("2026-12-17 08:00");
		((TextView) app.view("tv_end_time")).setText("2026-12-17 17:00");
		app.press("btn_right");
		assertNotNull("not sent", app.awaitPosted("url_send_for_unxin", 15000));
		app.settle(300);

		List<SchoolServer.Posted> sent = server.posted("url_send_for_unxin");
		assertEquals(1, sent.size());
		assertEquals("8", sent.get(0).params.get("message_type"));
		assertEquals(seedId("t_wang"), sent.get(0).params.get("receiver_user_ids"));
		String text = sent.get(0).params.get("text");
		assertTrue(text, text.contains(REASON) && text.contains("202612170800") && text.contains("202612171700"));
		assertEquals(app.string("leave_send_ok") + teacher, app.lastToast());

		app.start(app.intentFor(".activity.leave.LeaveHistoryActivity").putExtra("message_type", 19)
				.putExtra("title", "请假"));
		app.settle(300);
		assertTrue("leave not listed", shows(app.current().getWindow().getDecorView(), REASON));
	}

	/** Job 45: the teacher gets the leave by push, approves it, and the synced status closes the approval. */
	@Test
	public void teacherApprovesAndTheStatusSyncs() throws Exception {
		server = AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("t_wang", "123456");
		String teacherId = UserDbUtil.getCurrentUser(RuntimeEnvironment.getApplication()).getUserId();
		// the parent's phone sends the leave; the server announces it to the teacher
		String answer = AppRunner.postForm(server.urlOf("url_send_for_unxin"), "sender_id=" + seedId("p_li")
				+ "&receiver_user_ids=" + teacherId + "&receiver_type=1&message_type=8&text=" + URLEncoder.encode(
						"{\"subject\":\"请假\",\"content\":\"" + REASON + "\",\"url\":[],\"leavestarttime\":"
								+ "\"202612170800\",\"leaveendtime\":\"202612171700\"}", "UTF-8"));
		String leaveId = new JSONObject(answer).getString("message_id");
		int pulls = server.posted("url_push_publish_msg").size();
		app.pushWhenLoggedIn("t_wang", notify("105", null));
		awaitCount("url_push_publish_msg", pulls + 1);

		app.start(app.intentFor(".activity.leave.LeaveHistoryActivity").putExtra("message_type", 19)
				.putExtra("title", "批假"));
		app.settle(300);
		assertTrue("leave not listed", shows(app.current().getWindow().getDecorView(), REASON));
		assertTrue(app.view("btn_accept").isEnabled());
		app.press("btn_accept");
		boolean approved = false;
		for (long end = System.currentTimeMillis() + 5000; !approved && System.currentTimeMillis() < end;) {
			app.settle(50);
			for (SchoolServer.Posted p : server.posted()) {
				approved |= leaveId.equals(p.params.get("message_id")) && "1".equals(p.params.get("type"));
			}
		}
		assertTrue("approval not sent", approved);

		app.pushWhenLoggedIn("t_wang", notify("506", leaveId));
		awaitCount("url_push_queryReplyStatus", 1);
		app.start(app.intentFor(".activity.leave.LeaveHistoryActivity").putExtra("message_type", 19)
				.putExtra("title", "批假"));
		app.settle(300);
		assertFalse("still pending", app.view("btn_accept").isEnabled());
	}

	// ------------------------------------------------------------------ helpers

	/** Lets the app work until the server has n requests of the name (at most 5 s), then a little longer. */
	private void awaitCount(String name, int n) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (server.posted(name).size() < n && System.currentTimeMillis() < end) {
			app.settle(50);
		}
		assertTrue("no " + name, server.posted(name).size() >= n);
		app.settle(500);
	}

	/** A notify push of one notification code, with the message ids in its value when given. */
	private static String notify(String code, String id) {
		JSONObject n = new JSONObject();
		try {
			n.put("type", code);
			n.put("count", 1);
			if (id != null) {
				n.put("value", new JSONArray().put(new JSONObject().put("id", id)));
			}
			return new JSONObject().put("type", "notify")
					.put("value", new JSONArray().put(new JSONObject().put("notification", n)).toString()).toString();
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String seedId(String name) throws Exception {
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

	/** Whether a shown text view under v contains the text. */
	private static boolean shows(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
