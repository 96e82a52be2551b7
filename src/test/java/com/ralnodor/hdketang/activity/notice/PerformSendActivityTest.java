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
 * Daily performance, praise: the teacher picks "表扬" (its templates come from url_get_message_tpl_by_id), one
 * pupil (the picker gives the pupil's class, from the class group's yjt_group_id) and sends; FlowerMessageSender
 * posts a type-20 message (url_send_for_unxin) with the feedback kind in its json_text, and the screen closes with
 * the app's success message. (Encouragement, 需努力, goes to the parent's phone in AssessmentActivityTest.)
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
	public void teacherPraisesOnePupil() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("t_zhao", "123456");
		app.start(app.intentFor(".activity.homework.HWListOfTeacherActivity"));
		app.press("header_business_message_sended");
		app.next(15000);
		app.press("img_btn_positive");
		app.settle(800);
		assertEquals("1", server.posted("url_get_message_tpl_by_id").get(0).params.get("type_id"));

		app.press("layout_select_contact");
		app.pickRecipients("陈红");
		app.type("et_edit_message", "今天主动帮助同学");
		app.press("btn_right");
		app.settle(1500);

		List<SchoolServer.Posted> sent = server.posted("url_send_for_unxin");
		assertEquals(app.lastToast(), 1, sent.size());
		assertEquals("20", sent.get(0).params.get("message_type"));
		assertTrue(sent.get(0).params.get("receiver_user_ids").contains("3002"));
		assertTrue(sent.get(0).params.get("receiver_user_ids"), sent.get(0).params.get("receiver_user_ids").contains("2002"));
		String text = sent.get(0).params.get("text");
		assertTrue(text, text.contains("今天主动帮助同学") && text.contains("好评"));
		assertEquals(app.string("perform_positive_send_ok"), app.lastToast());
		assertTrue(app.current().isFinishing());
	}
}
