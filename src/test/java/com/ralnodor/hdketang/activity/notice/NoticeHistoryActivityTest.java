package com.ralnodor.hdketang.activity.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Job 28, school notices: a class notice the teacher sent reaches a parent's notice list (url_get_hw_nt_list)
 * with its read statistics asked for; "已阅" sends the read receipt (url_post_static) and a reply goes out as a
 * notice comment (/homework/comment, type 3). The teacher sees how many read it and reminds the others
 * (HWRemindActivity: /message/getUnreadInfos, /message/sendRemind).
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeHistoryActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void parentReadsAndAnswersTheTeachersNotice() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("p_li", "123456");
		// the teacher t_wang (1001) sends a notice to the class group of class 580101, as SendNoticeActivity does
		String sent = post(server.urlOf("url_send_for_unxin"), "sender_id=1001&school_id=5801&receiver_user_ids="
				+ "&receiver_group_ids=580101&receiver_type=2&message_type=10&text="
				+ URLEncoder.encode("{\"subject\":\"通知\",\"content\":\"周五下午开家长会\",\"url\":[]}", "UTF-8"));
		String id = sent.replaceAll(".*\"message_id\":\"(\\d+)\".*", "$1");

		app.start(app.intentFor(".activity.notice.NoticeHistoryActivity").putExtra("message_type", 10)
				.putExtra("title", "通知"));
		app.settle(2000);
		assertTrue(app.screenText(), app.screenText().contains("周五下午开家长会"));
		assertEquals("2001", server.posted("url_get_hw_nt_list").get(0).params.get("user_id"));
		assertTrue(server.posted("/message/getStatisticalNums").get(0).params.get("message_ids").contains(id));

		app.press("btn_accept");
		app.settle(1000);
		List<SchoolServer.Posted> receipts = server.posted("url_post_static");
		assertEquals(1, receipts.size());
		assertEquals(id, receipts.get(0).params.get("message_id"));
		assertFalse("已阅 still enabled", app.view("btn_accept").isEnabled());

		app.press("btn_reply");
		app.type("et_msg", "收到，准时参加");
		app.press("btn_send");
		app.settle(1000);
		List<SchoolServer.Posted> comments = server.posted("/homework/comment");
		assertEquals(1, comments.size());
		assertEquals(id, comments.get(0).params.get("message_id"));
		assertEquals("3", comments.get(0).params.get("type"));
		assertTrue(comments.get(0).params.get("content").contains("收到，准时参加"));
		assertTrue(app.screenText(), app.screenText().contains("收到，准时参加"));
	}

	@Test
	public void teacherSeesWhoReadAndRemindsTheOthers() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("t_wang", "123456");
		// to the two parents of class 580101
		String sent = post(server.urlOf("url_send_for_unxin"), "sender_id=1001&school_id=5801&receiver_user_ids=2001,2002"
				+ "&receiver_group_ids=&receiver_type=1&message_type=10&text="
				+ URLEncoder.encode("{\"subject\":\"通知\",\"content\":\"下周一体检\",\"url\":[]}", "UTF-8"));
		String id = sent.replaceAll(".*\"message_id\":\"(\\d+)\".*", "$1");
		// p_li (2001) has read it, p_chen (2002) not
		post(server.urlOf("url_post_static"), "reciver_id=2001&message_id=" + id + "&message_source=2&is_read=1&is_receive=1");

		app.start(app.intentFor(".activity.notice.NoticeHistoryActivity").putExtra("message_type", 10)
				.putExtra("title", "通知"));
		app.settle(2000);
		assertTrue(app.screenText(), app.screenText().contains("已阅:1/2"));

		// on the teacher's own notice the action button reads "提醒"
		app.press("btn_accept");
		assertTrue(app.next(3000) != null && app.isOn(AppRunner.PKG + ".activity.homework.HWRemindActivity"));
		app.settle(1500);
		assertEquals(id, server.posted("/message/getUnreadInfos").get(0).params.get("message_id"));
		assertTrue(app.screenText(), app.screenText().contains("陈红家长"));
		assertFalse(app.screenText(), app.screenText().contains("李明家长"));

		app.press("btn_accept");
		android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		if (confirm != null && confirm.isShowing()) {
			confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		}
		app.settle(1000);
		List<SchoolServer.Posted> reminders = server.posted("/message/sendRemind");
		assertEquals(1, reminders.size());
		assertEquals(id, reminders.get(0).params.get("message_id"));

		// the read statistics list (MessageStatic: list type, the user ids as JSON) and a notice's picture
		app.start(app.intentFor(".activity.MessageStatic").putExtra("type", 2).putExtra("read_info", "[\"2001\"]"));
		app.settle(500);
		assertTrue(app.screenText(), app.screenText().contains("已签字用户(1)"));
		com.ralnodor.hdketang.entity.Message picture = new com.ralnodor.hdketang.entity.Message();
		picture.source_image_url = "/sdcard/notice.jpg";
		app.start(app.intentFor(".activity.BigImageActivity").putExtra("msg", picture));
		assertFalse(app.lastToast(), app.current().isFinishing());
	}

	static String post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}
}
