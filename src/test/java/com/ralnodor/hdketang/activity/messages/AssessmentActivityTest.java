package com.ralnodor.hdketang.activity.messages;

import static org.junit.Assert.assertTrue;

import com.ralnodor.hdketang.AppRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 29 and 31 on two phones: t_zhao sends 需努力 to 陈红 from 日常表现 (PerformSendActivity, type 20); the server
 * addresses it to her parent too and pushes it (notify 120); p_chen's fresh phone takes it in (EvaluationListTask)
 * and shows it in 测评反馈 (AssessmentActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class AssessmentActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void teachersEncouragementReachesTheParentsPhone() throws Exception {
		app = new AppRunner(false);
		app.signedInOnMain("t_zhao", "123456");
		app.start(app.intentFor(".activity.homework.HWListOfTeacherActivity"));
		app.press("header_business_message_sended");
		app.next(15000);
		app.press("img_btn_negative");
		app.press("layout_select_contact");
		app.pickRecipients("陈红");
		app.type("et_edit_message", "上课要专心听讲，加油");
		app.press("btn_right");
		app.awaitPosted("url_send_for_unxin", 5000);
		app.settle(1000);

		app.freshPhone();
		app.signedInOnMain("p_chen", "654321");
		app.awaitPushed(() -> new com.ralnodor.hdketang.database.MessageDao()
				.queryMessagesByType(20, 0, 10).size() > 0);
		app.start(app.intentFor(".activity.messages.AssessmentActivity").putExtra("message_type", 20)
				.putExtra("title", "测评反馈"));
		app.settle(1000);
		assertTrue(app.screenText(), app.screenText().contains("上课要专心听讲，加油"));
	}
}
