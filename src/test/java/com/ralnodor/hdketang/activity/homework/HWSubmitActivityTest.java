package com.ralnodor.hdketang.activity.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupWindow;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.standin.HomeworkFixtures;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Job 37, a parent submits the child's homework: the time spent is required before anything is sent; the
 * submission goes to /homework/submitHomeworkWithParent under the homework's id and the parent's id.
 */
@RunWith(RobolectricTestRunner.class)
public class HWSubmitActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void parentSubmitsTheHomeworkWithTheTimeSpent() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		String homeworkId = HomeworkFixtures.sendHomework(server, "1001", "2001", "背诵课文第一段");
		app.signedInOnMain("p_li", "123456");
		HWContent homework = new HWContent();
		homework.message_id = homeworkId;
		homework.message_type = 9;
		homework.text = "背诵课文第一段";
		Activity submit = app.start(app.intentFor(".activity.homework.HWSubmitActivity")
				.putExtra("title", "离线作业").putExtra("message", homework));

		app.type("et_edit_message", "已背诵");
		app.press("btn_right");
		assertEquals("请填写作业用时后再提交", app.lastToast());
		assertTrue(server.posted("/homework/submitHomeworkWithParent").isEmpty());

		// the time picker opened by the refusal: one hour is its first choice
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(picker);
		picker.getContentView().findViewById(R.id.btn_confirm).performClick();
		app.press("btn_right");
		app.settle(1500);

		List<SchoolServer.Posted> sent = server.posted("/homework/submitHomeworkWithParent");
		assertEquals(1, sent.size());
		assertEquals(homeworkId, sent.get(0).params.get("message_id"));
		assertEquals("2001", sent.get(0).params.get("parent_id"));
		assertEquals("60", sent.get(0).params.get("cost_time"));
		assertTrue(sent.get(0).params.get("content").contains("已背诵"));
		assertEquals(app.string("hw_submit_ok"), app.lastToast());
		assertTrue(submit.isFinishing());
	}
}
