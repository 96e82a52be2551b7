package com.ralnodor.hdketang.activity.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.HWContentStatus;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 40, the teacher reminds those who have not submitted a homework (only the receivers without a
 * submission get the reminder) or have not read a notice (/message/sendRemind).
 */
@RunWith(RobolectricTestRunner.class)
public class HWRemindActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void onlyParentsWithoutASubmissionAreReminded() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("t_wang", "123456");
		HWContent homework = new HWContent();
		homework.message_id = "880001";
		homework.message_type = 9;
		homework.receivers = "2001,2002";
		homework.create_at = "2024-09-02 08:00:00";
		homework.subject = 1;
		homework.contentStatus = new HWContentStatus.HwMsgsEntity();
		homework.contentStatus.message_id = "880001";
		homework.contentStatus.submitter_ids = "2001";
		homework.contentStatus.parent_ids = "2001";
		app.start(app.intentFor(".activity.homework.HWRemindActivity").putExtra("title", "一键催交")
				.putExtra("message", homework));
		app.settle(1000);
		app.press("btn_accept");
		app.settle(1500);

		SchoolServer.Posted sent = server.posted("url_send_for_unxin").get(0);
		assertEquals("2002", sent.params.get("receiver_user_ids"));
		assertEquals("6", sent.params.get("message_type"));
		assertTrue(sent.params.get("text").contains("880001"));
	}

	@Test
	public void unreadNoticeReminderGoesToSendRemind() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("t_wang", "123456");
		MessageTheme notice = new MessageTheme();
		notice.id = "990001";
		notice.message_id = "990001";
		notice.message_type = 10;
		app.start(app.intentFor(".activity.homework.HWRemindActivity").putExtra("title", "通知")
				.putExtra("notice", notice));
		app.settle(1000);
		app.press("btn_accept");
		app.settle(1500);

		SchoolServer.Posted sent = server.posted("/message/sendRemind").get(0);
		assertEquals("990001", sent.params.get("message_id"));
		assertEquals("1001", sent.params.get("sender_id"));
	}
}
