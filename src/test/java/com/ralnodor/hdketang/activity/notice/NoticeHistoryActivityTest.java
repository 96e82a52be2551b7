package com.ralnodor.hdketang.activity.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.activity.SendNoticeActivityTest;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * On two phones: t_wang sends a class notice (SendNoticeActivity); p_li's phone lists it (url_get_hw_nt_list),
 * "已阅" sends the read receipt (url_post_static) and a reply goes out as a notice comment (/homework/comment,
 * type 3); the server pushes t_wang notify 501, whose phone pulls the comments (url_push_queryReply) and shows
 * the reply and the read count on its notice list, and lists who has not read it (HWRemindActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeHistoryActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void parentsReadAndReplyReachTheTeacher() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		SendNoticeActivityTest.sendClassNotice(app, "周五下午开家长会");
		String id = new MessageDao().getSentMessages(RuntimeEnvironment.getApplication(), 10, 10, 0).get(0).message_id;

		app.freshPhone();
		app.signedInOnMain("p_li", "123456");
		app.start(notices());
		app.settle(2000);
		assertTrue(app.screenText(), app.screenText().contains("周五下午开家长会"));
		app.press("btn_accept");
		app.settle(1000);
		List<SchoolServer.Posted> receipts = server.posted("url_post_static");
		assertEquals(1, receipts.size());
		assertEquals(id, receipts.get(0).params.get("message_id"));
		assertFalse("已阅 still enabled", app.view("btn_accept").isEnabled());
		app.press("btn_reply");
		app.type("et_msg", "收到，准时参加");
		app.press("btn_send");
		assertEquals("3", app.awaitPosted("/homework/comment", 5000).params.get("type"));

		app.freshPhone();
		app.signedInOnMain("t_wang", "123456");
		app.awaitPushed(() -> !server.posted("url_push_queryReply").isEmpty());
		app.settle(1000);
		app.start(notices());
		app.settle(2000);
		assertTrue(app.screenText(), app.screenText().contains("收到，准时参加"));
		assertTrue(app.screenText(), app.screenText().contains("已阅:1/4"));

		// on the teacher's own notice the action button reads "提醒": the list of those who have not read it
		app.press("btn_accept");
		assertTrue(app.next(3000) != null && app.isOn(AppRunner.PKG + ".activity.homework.HWRemindActivity"));
		app.settle(1500);
		assertTrue(app.screenText(), app.screenText().contains("陈红家长"));
		assertFalse(app.screenText(), app.screenText().contains("李明家长"));

		// the read statistics list (MessageStatic: list type, the user ids as JSON) and a notice's picture
		app.start(app.intentFor(".activity.MessageStatic").putExtra("type", 2).putExtra("read_info", "[\"2001\"]"));
		app.settle(500);
		assertTrue(app.screenText(), app.screenText().contains("已签字用户(1)"));
		com.ralnodor.hdketang.entity.Message picture = new com.ralnodor.hdketang.entity.Message();
		picture.source_image_url = "/sdcard/notice.jpg";
		app.start(app.intentFor(".activity.BigImageActivity").putExtra("msg", picture));
		assertFalse(app.lastToast(), app.current().isFinishing());
	}

	private android.content.Intent notices() {
		return app.intentFor(".activity.notice.NoticeHistoryActivity").putExtra("message_type", 10).putExtra("title", "通知");
	}
}
