package com.ralnodor.hdketang.activity.messages;

import static org.junit.Assert.assertEquals;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.activity.NoticesActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Evaluation feedback on two phones: t_wang reminds the class's parents of a notice (type 6, notify 105) and sends 需努力
 * to 陈红 from 日常表现 (PerformSendActivity, type 20); the server addresses it to her parent too and pushes it
 * (notify 120); p_chen's fresh phone takes it in (EvaluationListTask), pulls the reminder (url_push_publish_msg,
 * which does not list the evaluation again) and shows the evaluation once in 测评反馈 (AssessmentActivity).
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
		NoticesActivityTest.sendNoticeAndRemind(app, "周五下午开家长会");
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
		app.awaitPushed(() -> new com.ralnodor.hdketang.database.MessageDao().queryMessagesByType(20, 0, 10).size() > 0
				&& !AppRunner.server().posted("url_push_publish_msg").isEmpty());
		app.awaitQuiet();
		app.start(app.intentFor(".activity.messages.AssessmentActivity").putExtra("message_type", 20)
				.putExtra("title", "测评反馈"));
		app.settle(1000);
		assertEquals(app.screenText(), 2, app.screenText().split("上课要专心听讲，加油").length);
	}
}
