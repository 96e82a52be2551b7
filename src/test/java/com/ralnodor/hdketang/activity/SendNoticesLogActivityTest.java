/*
 * Drives the sent-notice log screen through AppRunner against the server from AppRunner.server(),
 * opening SendNoticesLogActivity with message_type 10 to check what its list shows. The first test
 * sends the notice before opening the log, then taps the first Message row. The second opens the
 * log while it is empty and keeps its ActivityController. It then sends through the homework
 * screens and restarts and resumes that same controller so the log loads again. Each test assigns
 * the shared app field, which tearDown closes afterwards.
 */
package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.entity.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Sent messages: the notice the teacher sent from SendNoticeActivity (kept as is_come 0) is listed, and a
 * tap opens the notice's detail.
 */
@RunWith(RobolectricTestRunner.class)
public class SendNoticesLogActivityTest {

	/**
	 * Assigned inside each test, so tearDown checks for null in case the constructor never ran.
	 */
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
		// Called only so the server is running before any request; the returned server is not kept
		// here.
		AppRunner.server();
		SendNoticeActivityTest.sendClassNotice(app, "下周一体检，请空腹到校");

		app.start(app.intentFor(".activity.SendNoticesLogActivity").putExtra("message_type", 10)
				.putExtra("title", "已发通知"));
		app.settle(1000);
		assertTrue(app.screenText(), app.screenText().contains("下周一体检，请空腹到校"));
		android.widget.ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) app
				.view("msg_list")).getRefreshableView();
		// Rows that are not Message are skipped, and only the first Message row is clicked, with a
		// freshly built row view for it.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Message) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				break;
			}
		}
		// next waits up to 15 s for a new activity; null would mean the tap opened nothing.
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.NoticeDetailXiActivity"));
		assertTrue(app.screenText(), app.screenText().contains("下周一体检，请空腹到校"));
	}

	/** The log opened before anything was sent shows 暂无内容; back on it after sending a notice, the notice is listed. */
	@Test
	public void backOnTheEmptyLogAfterSendingTheNoticeIsListed() throws Exception {
		app = new AppRunner(false);
		AppRunner.server();
		app.signedInOnMain("t_wang", "123456");
		android.app.Activity log = app.start(app.intentFor(".activity.SendNoticesLogActivity")
				.putExtra("message_type", 10).putExtra("title", "已发通知"));
		// AppRunner holds the controller of the last started activity in a private field, so it is
		// read now, before the homework screens replace it.
		java.lang.reflect.Field f = AppRunner.class.getDeclaredField("controller");
		f.setAccessible(true);
		ActivityController<?> logScreen = (ActivityController<?>) f.get(app);
		app.settle(1000);
		assertTrue(app.screenText(), app.screenText().contains("暂无内容"));

		// the homework tab's 通知 → 发通知, as in SendNoticeActivityTest.sendClassNotice
		app.start(app.intentFor(".activity.homework.HWListOfTeacherActivity"));
		app.press("header_business_homework_sended");
		app.next(15000);
		app.press("btn_right");
		app.next(15000);
		app.type("et_edit_message", "下周一体检，请空腹到校");
		app.press("btn_select_contacts");
		app.pickRecipients("一年级(1)班家长组");
		app.press("btn_right");
		app.awaitPosted("url_send_for_unxin", 5000);

		// Restart then resume replays the lifecycle of coming back to the log, which is what makes
		// it reload after the send.
		logScreen.restart().resume();
		app.settle(1000);
		android.widget.ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) log
				.findViewById(com.ralnodor.hdketang.R.id.msg_list)).getRefreshableView();
		// Position getHeaderViewsCount() is the first adapter row after the pull-to-refresh list's
		// header views, so it must now hold a Message.
		assertEquals(Message.class, list.getItemAtPosition(list.getHeaderViewsCount()).getClass());
		assertTrue("sent notice loaded but its list is hidden", list.isShown());
		assertEquals(android.view.View.GONE, log.findViewById(com.ralnodor.hdketang.R.id.nothing).getVisibility());
	}
}
