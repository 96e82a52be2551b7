package com.ralnodor.hdketang.activity.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.database.MessageThemeDao;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.standin.HomeworkFixtures;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Job 38, the teacher reviews the submissions of one homework in the homework circle: on opening, the
 * review templates are checked for a new version; "correct all" marks every submission of the homework
 * corrected on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class HWCircleActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void teacherCorrectsAllSubmissions() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		String homeworkId = HomeworkFixtures.sendHomework(server, "1001", "2001,2002", "背诵课文第一段");
		String first = HomeworkFixtures.submit(server, homeworkId, "2001", "3001");
		String second = HomeworkFixtures.submit(server, homeworkId, "2002", "3002");
		app.signedInOnMain("t_wang", "123456");
		// the submissions as the push sync has delivered them to the teacher's app
		new MessageThemeDao().submitThemes(Arrays.asList(theme(first, homeworkId, "2001", "3001"),
				theme(second, homeworkId, "2002", "3002")));
		HWContent homework = new HWContent();
		homework.message_id = homeworkId;
		homework.message_type = 9;
		homework.text = "背诵课文第一段";
		app.start(app.intentFor(".activity.homework.HWCircleActivity").putExtra("title", "离线作业")
				.putExtra("message", homework));
		app.settle(1500);
		assertFalse(server.posted("url_get_tpl_version").isEmpty());

		app.press("btn_correct_all");
		app.settle(1500);

		assertEquals(homeworkId, server.posted("/homework/getThemeStatus").get(0).params.get("message_id"));
		assertEquals("1", HomeworkFixtures.submission(first).get("is_marking").getAsString());
		assertEquals("1", HomeworkFixtures.submission(second).get("is_marking").getAsString());
	}

	private static MessageTheme theme(String id, String homeworkId, String parentId, String studentId) {
		MessageTheme t = new MessageTheme();
		t.id = id;
		t.message_id = homeworkId;
		t.message_type = 9;
		t.sender_id = parentId;
		t.submitter_id = studentId;
		t.is_come = 1;
		t.text = "已完成";
		t.cost_time = 30;
		return t;
	}
}
