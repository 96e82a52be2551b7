package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertNotNull;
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
 * Job 27, sent messages: the notices the teacher sent (kept by SendNoticeActivity as is_come 0) are listed, the
 * ones received are not, and a tap opens the notice's detail.
 */
@RunWith(RobolectricTestRunner.class)
public class SendNoticesLogActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void sentNoticesAreListedAndOpen() throws Exception {
		app = new AppRunner(false);
		AppRunner.server();
		app.signedInOnMain("t_wang", "123456");
		MessageDao dao = new MessageDao();
		dao.saveMessage(RuntimeEnvironment.getApplication(), notice("50001", "1001", 0, "下周一体检，请空腹到校"));
		dao.saveMessage(RuntimeEnvironment.getApplication(), notice("50002", "1002", 1, "教研组会议改到周三"));

		app.start(app.intentFor(".activity.SendNoticesLogActivity").putExtra("message_type", 10)
				.putExtra("title", "已发通知"));
		app.settle(1000);
		assertTrue(app.screenText(), app.screenText().contains("下周一体检，请空腹到校"));
		assertTrue(app.screenText(), !app.screenText().contains("教研组会议改到周三"));

		android.widget.ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) app
				.view("msg_list")).getRefreshableView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Message) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				break;
			}
		}
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.NoticeDetailXiActivity"));
		assertTrue(app.screenText(), app.screenText().contains("下周一体检，请空腹到校"));
	}

	private static Message notice(String id, String sender, int come, String text) {
		Message m = new Message();
		m.message_id = id;
		m.message_type = 10;
		m.sender_id = sender;
		m.receiver_type = 2;
		m.message_source = "2";
		m.content = "{\"subject\":\"通知\",\"content\":\"" + text + "\",\"url\":[]}";
		m.created_at = "2026-01-05 08:00:0" + id.charAt(4);
		m.is_come = come;
		m.is_read = 1;
		return m;
	}
}
