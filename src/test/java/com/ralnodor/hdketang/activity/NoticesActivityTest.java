package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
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
 * Job 25, the notice centre: the received system messages show, each generic one is marked read on the server
 * (url_post_static) and, when the server confirms, in the local table; a type-12 message gets no receipt.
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
	public void shownMessagesAreMarkedReadOnServerAndLocally() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("p_li", "123456");
		MessageDao dao = new MessageDao();
		dao.saveMessage(RuntimeEnvironment.getApplication(), received("7001", 6, "{\"subject\":\"系统消息\",\"content\":\"明天停课一天\"}"));
		dao.saveMessage(RuntimeEnvironment.getApplication(), received("7002", 12, "今日到校考勤正常"));

		app.start(app.intentFor(".activity.NoticesActivity").putExtra("message_type", 6));
		app.settle(1500);

		assertTrue(app.screenText(), app.screenText().contains("明天停课一天"));
		List<SchoolServer.Posted> receipts = server.posted("url_post_static");
		assertEquals(receipts.toString(), 1, receipts.size());
		assertEquals("7001", receipts.get(0).params.get("message_id"));
		assertEquals("2001", receipts.get(0).params.get("reciver_id"));
		for (Message m : dao.queryCommonMessages(6, 0, 10)) {
			assertEquals(m.message_id, Integer.valueOf("7001".equals(m.message_id) ? 1 : 0), m.is_read_static);
			assertEquals(Integer.valueOf(1), m.is_read);
		}
	}

	private static Message received(String id, int type, String content) {
		Message m = new Message();
		m.message_id = id;
		m.message_type = type;
		m.sender_id = "1001";
		m.receiver_id = "2001";
		m.receiver_type = 1;
		m.message_source = "1";
		m.content = content;
		m.created_at = "2026-01-05 08:00:0" + id.charAt(3);
		m.is_come = 1;
		m.is_read = 0;
		m.is_read_static = 0;
		return m;
	}
}
