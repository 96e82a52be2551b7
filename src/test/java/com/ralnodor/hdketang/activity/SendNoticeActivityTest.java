package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * A teacher sends a notice to a class: from the notice list ("发通知") to SendNoticeActivity, the
 * parents' group picked, text typed, sent through MessageSender (url_send_for_unxin) and kept as a sent message.
 */
@RunWith(RobolectricTestRunner.class)
public class SendNoticeActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void teacherSendsNoticeToTheParentsGroup() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("t_wang", "123456");
		app.start(app.intentFor(".activity.notice.NoticeHistoryActivity").putExtra("message_type", 10)
				.putExtra("title", "通知"));
		app.press("btn_right");
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.SendNoticeActivity"));
		android.app.Activity send = app.current();

		// nothing chosen yet: the app refuses before sending
		app.type("et_edit_message", "周五下午开家长会，请准时参加。");
		app.press("btn_right");
		assertEquals("请选择联系人", app.lastToast());

		app.press("btn_select_contacts");
		app.pickRecipients("一年级(1)班家长组");
		app.press("btn_right");
		app.settle(1500);

		List<SchoolServer.Posted> sent = server.posted("url_send_for_unxin");
		assertEquals(1, sent.size());
		assertEquals("580101", sent.get(0).params.get("receiver_group_ids"));
		assertEquals("10", sent.get(0).params.get("message_type"));
		assertEquals("1001", sent.get(0).params.get("sender_id"));
		assertTrue(sent.get(0).params.get("text").contains("周五下午开家长会"));
		assertTrue(app.current().isFinishing());
		List<Message> log = new MessageDao().getSentMessages(RuntimeEnvironment.getApplication(), 10, 10, 0);
		assertEquals(1, log.size());
		assertFalse(log.get(0).message_id.startsWith("-"));

		// "模板" opens the template list, which finishes loading
		send.findViewById(com.ralnodor.hdketang.R.id.btn_select_template).performClick();
		assertNotNull(app.next(3000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.TemplateGroupActivity"));
		app.settle(1000);
		assertFalse(app.screenText(), app.screenText().contains("加载中"));
	}

	/** t_wang signs in and sends the parents of 一年级(1)班 a notice from the homework tab's 通知 → 发通知, as a teacher does. */
	public static void sendClassNotice(AppRunner app, String text) throws Exception {
		app.signedInOnMain("t_wang", "123456");
		app.start(app.intentFor(".activity.homework.HWListOfTeacherActivity"));
		app.press("header_business_homework_sended");
		app.next(15000);
		app.press("btn_right");
		app.next(15000);
		app.type("et_edit_message", text);
		app.press("btn_select_contacts");
		app.pickRecipients("一年级(1)班家长组");
		app.press("btn_right");
		app.awaitPosted("url_send_for_unxin", 5000);
	}
}
