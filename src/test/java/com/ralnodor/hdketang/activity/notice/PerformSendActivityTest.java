package com.ralnodor.hdketang.activity.notice;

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
 * Job 29, daily performance: the teacher picks "需努力" (its templates come from url_get_message_tpl_by_id), a
 * student, writes a line and sends it; FlowerMessageSender posts a type-20 message (url_send_for_unxin) with the
 * feedback kind in its json_text, and the screen closes with the app's success message.
 */
@RunWith(RobolectricTestRunner.class)
public class PerformSendActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void teacherSendsEncouragementToAStudent() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("t_wang", "123456");
		app.start(app.intentFor(".activity.notice.PerformSendActivity").putExtra("message_type", 4)
				.putExtra("title", "日常表现"));
		app.press("img_btn_negative");
		app.settle(800);
		assertEquals("2", server.posted("url_get_message_tpl_by_id").get(0).params.get("type_id"));

		app.press("layout_select_contact");
		app.pickRecipients("李明");
		app.type("et_edit_message", "今天作业有些马虎，明天加油");
		app.press("btn_right");
		app.settle(1500);

		List<SchoolServer.Posted> sent = server.posted("url_send_for_unxin");
		assertEquals(1, sent.size());
		assertEquals("20", sent.get(0).params.get("message_type"));
		assertTrue(sent.get(0).params.get("receiver_user_ids").contains("3001"));
		String text = sent.get(0).params.get("text");
		assertTrue(text, text.contains("今天作业有些马虎") && text.contains("鼓励") && text.contains("223"));
		assertEquals(app.string("perform_negative_send_ok"), app.lastToast());
		assertTrue(app.current().isFinishing());
	}
}
