package com.ralnodor.hdketang.activity.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.entity.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 31, evaluation feedback (type 20): the received feedback shows with its text, and once shown the whole
 * type counts as read (HistoryPresenter.showItem).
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
	public void receivedFeedbackShowsAndIsRead() throws Exception {
		app = new AppRunner(false);
		AppRunner.server();
		app.signedInOnMain("p_li", "123456");
		Message m = new Message();
		m.message_id = "8001";
		m.message_type = 20;
		m.sender_id = "1001";
		m.receiver_id = "2001";
		m.receiver_type = 1;
		m.message_source = "1";
		m.content = "{\"subject\":\"测评反馈\",\"content\":\"本周数学测评：优秀\"}";
		m.created_at = "2026-01-05 08:00:00";
		m.is_come = 1;
		m.is_read = 0;
		MessageDao dao = new MessageDao();
		dao.saveMessage(RuntimeEnvironment.getApplication(), m);

		app.start(app.intentFor(".activity.messages.AssessmentActivity").putExtra("message_type", 20)
				.putExtra("title", "测评反馈"));
		app.settle(1000);
		assertTrue(app.screenText(), app.screenText().contains("本周数学测评：优秀"));
		assertEquals(Integer.valueOf(1), dao.queryMessagesByType(20, 0, 10).get(0).is_read);
	}
}
