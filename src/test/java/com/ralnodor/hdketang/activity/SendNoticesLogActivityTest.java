package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.entity.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 27, sent messages: the notice the teacher sent from SendNoticeActivity (kept as is_come 0) is listed, and a
 * tap opens the notice's detail.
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
		SendNoticeActivityTest.sendClassNotice(app, "下周一体检，请空腹到校");

		app.start(app.intentFor(".activity.SendNoticesLogActivity").putExtra("message_type", 10)
				.putExtra("title", "已发通知"));
		app.settle(1000);
		assertTrue(app.screenText(), app.screenText().contains("下周一体检，请空腹到校"));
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
}
