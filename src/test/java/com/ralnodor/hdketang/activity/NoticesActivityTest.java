package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Notice reminders on two phones: t_wang sends a notice to the class's parents (SendNoticeActivity) and reminds those
 * who have not read it (HWRemindActivity, a type-6 system message); the server pushes notify 110 for the notice and
 * 105 for the reminder; p_li's fresh phone shows the notice's notification, lists the notice once in 作业 → 通知,
 * pulls the reminder (url_push_publish_msg) and its notice centre (NoticesActivity) shows it and marks it read on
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
		sendNoticeAndRemind(app, "周五下午开家长会，请准时参加。");

		app.freshPhone();
		app.signedInOnMain("p_li", "123456");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		app.awaitPushed(() -> !server.posted("url_push_publish_msg").isEmpty() && shadowOf(nm).getAllNotifications()
				.stream().anyMatch(n -> "您有一条新的通知消息".equals(String.valueOf(n.extras.getCharSequence(
						Notification.EXTRA_TEXT)))));
		app.settle(1500);
		app.start(app.intentFor(".activity.homework.PHWMainActivity"));
		app.press("header_business_tongzhi");
		app.next(3000);
		app.settle(2000);
		assertEquals(app.screenText(), 2, app.screenText().split("周五下午开家长会").length);
		app.start(app.intentFor(".activity.NoticesActivity").putExtra("message_type", 6));
		app.settle(1500);
		assertTrue(app.screenText(), app.screenText().contains("您有一个通知未读"));
		List<SchoolServer.Posted> receipts = server.posted("url_post_static");
		assertEquals(receipts.toString(), 1, receipts.size());
		assertEquals("2001", receipts.get(0).params.get("reciver_id"));
	}

	/** t_wang sends the class's parents a notice, then reminds those who have not read it (通知 → 提醒 → 提醒). */
	public static void sendNoticeAndRemind(AppRunner app, String text) throws Exception {
		SendNoticeActivityTest.sendClassNotice(app, text);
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
	}

}
