package com.ralnodor.hdketang.activity.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Job 30, the class circle: opened from the homework tab (班级圈), which signs on for its ut and the user's classes;
 * the class's topics come from the server (TopicApi.queryTopics); a like and a comment are sent and counted;
 * a new topic is posted to the class (TopicApi.sendTopic).
 */
@RunWith(RobolectricTestRunner.class)
public class BJQActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void browseLikeAndComment() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("p_li", "123456");
		// the homework tab's 班级圈: the app signs on (its ut) and opens the class circle with it
		app.start(app.intentFor(".activity.homework.PHWMainActivity"));
		app.press("header_business_banjiquan");
		assertTrue(app.next(8000) != null && app.isOn(AppRunner.PKG + ".activity.messages.BJQActivity"));
		assertFalse(server.posted(SchoolServer.SSO_VERIFY).isEmpty());
		assertTrue(app.current().getIntent().getStringExtra("cookie").length() > 0);
		app.settle(2000);
		List<SchoolServer.Posted> queried = server.posted("/bjq/says/querySays");
		assertTrue(queried.size() > 0);
		assertEquals("580101", queried.get(0).params.get("classid"));
		assertEquals("p_li", queried.get(0).params.get("username"));
		assertTrue(app.screenText(), app.screenText().contains("班级圈开通啦"));

		app.press("dianzanpic");
		app.settle(1000);
		assertEquals(1, server.posted("/bjq/like/saveLike").size());
		assertTrue(app.screenText(), app.screenText().contains("李明家长"));

		app.press("pinglunpic");
		app.type("et_msg", "宝贝们加油");
		app.press("btn_send");
		app.settle(1000);
		List<SchoolServer.Posted> comments = server.posted("/bjq/comment/saveComment");
		assertEquals(1, comments.size());
		assertEquals("宝贝们加油", comments.get(0).params.get("content"));
		assertEquals(server.posted("/bjq/like/saveLike").get(0).params.get("resourceid"),
				comments.get(0).params.get("resourceid"));
		assertEquals("1", ((android.widget.TextView) app.view("pingluntip")).getText().toString());

		// post a topic of its own: "+" → "发动态" → SendTopicActivity
		app.press("ib_add");
		android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		menu.findViewById(app.current().getResources().getIdentifier("fadongtai", "id", AppRunner.PKG)).performClick();
		assertTrue(app.next(3000) != null && app.isOn(AppRunner.PKG + ".activity.messages.SendTopicActivity"));
		app.type("et_edit_message", "今天的春游真开心");
		app.press("btn_right");
		app.settle(1500);
		List<SchoolServer.Posted> posts = server.posted("/bjq/says/saveSays");
		assertEquals(1, posts.size());
		assertEquals("今天的春游真开心", posts.get(0).params.get("says.content"));
		assertEquals("580101", posts.get(0).params.get("classidList"));
		assertEquals("发表成功", app.lastToast());
		assertTrue(app.current().isFinishing());
	}
}
