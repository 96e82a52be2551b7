package com.ralnodor.hdketang.activity.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.database.MessageThemeDao;
import com.ralnodor.hdketang.database.ThemeCommentDao;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.ralnodor.hdketang.widget.comment.CommentExpandableListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The teacher reviews the submissions of one homework in the homework circle: a parent's submission
 * (on her phone, where the teacher then signs in after her logout) shows in the circle opened from the homework's
 * history row, and "correct all" corrects it; on opening, the review templates are checked for a new version. The
 * teacher's comment, written in the circle, is pushed to the parent, signed in again, and shows in her 查看.
 */
@RunWith(RobolectricTestRunner.class)
public class HWCircleActivityTest {

	private static final String COMMENT = "背得很熟练";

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
		app.signedInOnMain("t_zhao", "123456");
		HWSendActivityTest.sendHomework(app, "背诵课文第一段", "李明", "陈红");
		app.freshPhone();
		app.signedInOnMain("p_li", "123456");
		HWSubmitActivityTest.submitHomework(app, "背诵课文第一段", "已背诵");
		app.logout();

		// on the parent's phone after her logout, the teacher finds the submission in the circle and comments on it
		app.signedInOnMain("t_zhao", "123456");
		app.awaitPushed(() -> new MessageThemeDao().countUnreadByType(9) > 0);
		app.start(app.intentFor(".activity.homework.HWListOfTeacherActivity"));
		app.press("id_rl_hw_lixian");
		assertNotNull(app.next(5000));
		String history = HWSendActivityTest.awaitScreen(app, "已提交:1/2");
		assertTrue(history, history.contains("已提交:1/2"));
		app.press("btn_reply");
		assertNotNull(app.next(5000));
		String circle = HWSendActivityTest.awaitScreen(app, "已背诵");
		assertTrue(circle, circle.contains("已背诵"));
		assertNotNull(app.awaitPosted("url_get_tpl_version", 10000));
		String theme = ((MessageTheme) ((CommentExpandableListView) app.view("prl_zyq_list")).getRefreshableView()
				.getExpandableListAdapter().getGroup(0)).id;
		app.press("tv_comment");
		app.type("et_msg", COMMENT);
		app.press("btn_send");
		assertNotNull(app.awaitPosted("/homework/comment", 10000));

		app.press("btn_correct_all");
		app.awaitQuiet();
		assertEquals(1, server.posted("/homework/getThemeStatus").size());
		// the homework's history row now offers to look at the corrected homework
		app.start(app.intentFor(".activity.homework.HWListOfTeacherActivity"));
		app.press("id_rl_hw_lixian");
		assertNotNull(app.next(5000));
		assertEquals(app.string("hw_goto_watch"), HWSendActivityTest.awaitText(app, "btn_reply", app.string("hw_goto_watch")));
		app.logout();

		// signed in again, the parent is pushed the comment and reads it in the homework's 查看
		app.signedInOnMain("p_li", "123456");
		app.awaitPushed(() -> !new ThemeCommentDao().queryByTheme(theme).isEmpty());
		app.start(app.intentFor(".activity.homework.PHWMainActivity"));
		((ViewPager) app.view("vp_hw_content")).setCurrentItem(2, false);
		assertEquals(app.string("hw_check"), HWSendActivityTest.awaitText(app, "btn_reply", app.string("hw_check")));
		app.press("btn_reply");
		assertNotNull(app.next(5000));
		assertTrue(HWSendActivityTest.awaitScreen(app, COMMENT).contains(COMMENT));
	}
}
