package com.ralnodor.hdketang.activity.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.standin.HomeworkFixtures;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Job 42, the teacher shares a good submission to the class circle of the chosen class: the post goes to
 * url_bjq_share with the teacher's comment after the "#作业推荐#" header and the submission's text.
 */
@RunWith(RobolectricTestRunner.class)
public class Share2BjqActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void teacherSharesASubmissionToTheClassCircle() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("t_wang", "123456");
		MessageTheme submission = new MessageTheme();
		submission.id = "7001";
		submission.message_id = "6001";
		submission.sender_id = "2001";
		submission.text = "已背诵课文第一段。";
		submission.cost_time = 20;
		Activity share = app.start(app.intentFor(".activity.homework.Share2BjqActivity")
				.putExtra("classInfo", "[{\"classId\":\"580101\",\"className\":\"一年级(1)班\"}]")
				.putExtra("share_message", submission));
		app.type("et_content", "值得大家学习");
		app.press("btn_right");
		app.settle(1500);

		assertEquals("580101", server.posted("url_bjq_share").get(0).params.get("classidList"));
		List<JsonObject> posts = HomeworkFixtures.shares();
		assertEquals(1, posts.size());
		String content = posts.get(0).get("content").getAsString();
		assertTrue(content, content.startsWith("#作业推荐#") && content.contains("已背诵课文第一段。")
				&& content.endsWith("值得大家学习"));
		assertEquals(app.string("toast_share_success"), app.lastToast());
		assertTrue(share.isFinishing());
	}
}
