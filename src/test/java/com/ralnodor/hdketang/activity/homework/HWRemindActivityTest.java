package com.ralnodor.hdketang.activity.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The teacher reminds those who have not submitted a homework (from the homework's history row, 催交:
 * the parents of the receivers without a submission get the reminder) or have not read a notice
 * (/message/sendRemind).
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
	public void pupilsWithoutASubmissionAreReminded() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("t_zhao", "123456");
		HWSendActivityTest.sendHomework(app, "背诵课文第一段", "李明", "陈红");
		// the homework tab → 离线作业 → the row's 催交
		app.start(app.intentFor(".activity.homework.HWListOfTeacherActivity"));
		app.press("id_rl_hw_lixian");
		assertNotNull(app.next(5000));
		HWSendActivityTest.awaitScreen(app, "已提交:0/2");
		app.awaitQuiet();
		app.press("btn_accept");
		assertNotNull(app.next(5000));
		app.settle(1000);
		app.press("btn_accept");
		app.settle(1500);

		SchoolServer.Posted sent = server.posted("url_send_for_unxin").get(0);
		// nobody has submitted: both pupils' parents, as a system message (type 6)
		assertEquals("2002,2001", sent.params.get("receiver_user_ids"));
		assertEquals("6", sent.params.get("message_type"));
		assertTrue(sent.params.get("text").contains("尚未提交"));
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
