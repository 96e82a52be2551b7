package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Jobs 24 and 25 on two phones: t_wang sends a notice to the class's parents (SendNoticeActivity) and reminds those
 * who have not read it (HWRemindActivity, a type-6 system message); the server pushes notify 105; p_li's fresh
 * phone pulls it (url_push_publish_msg) and its notice centre (NoticesActivity) shows it and marks it read on
 * the server (url_post_static).
 */
@RunWith(RobolectricTestRunner.class)
public class NoticesActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void teachersReminderReachesTheParentsNoticeCentre() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		SendNoticeActivityTest.sendClassNotice(app, "周五下午开家长会，请准时参加。");
		app.start(app.intentFor(".activity.notice.NoticeHistoryActivity").putExtra("message_type", 10)
				.putExtra("title", "通知"));
		app.settle(2000);
		app.press("btn_accept");
		app.next(3000);
		app.settle(1500);
		app.press("btn_accept");
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		app.awaitPosted("/message/sendRemind", 5000);

		app.freshPhone();
		app.signedInOnMain("p_li", "123456");
		app.awaitPushed(() -> !server.posted("url_push_publish_msg").isEmpty());
		app.settle(1500);
		app.start(app.intentFor(".activity.NoticesActivity").putExtra("message_type", 6));
		app.settle(1500);
		assertTrue(app.screenText(), app.screenText().contains("您有一个通知未读"));
		List<SchoolServer.Posted> receipts = server.posted("url_post_static");
		assertEquals(receipts.toString(), 1, receipts.size());
		assertEquals("2001", receipts.get(0).params.get("reciver_id"));
	}

}
