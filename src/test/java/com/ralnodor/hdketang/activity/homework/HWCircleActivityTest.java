package com.ralnodor.hdketang.activity.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.PopupWindow;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.database.ThemeCommentDao;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.ralnodor.hdketang.widget.comment.CommentExpandableListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

/**
 * Job 38, the teacher reviews the submissions of one homework in the homework circle: a parent's submission
 * (another phone) reaches the teacher's phone (the server's push, the app's pull), shows in the circle opened from
 * the homework's history row, and "correct all" corrects it; on opening, the review templates are checked for a
 * new version. The teacher's comment on the submission is pushed to the parent's phone and shows in its 查看.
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
		app.start(app.intentFor(".activity.homework.PHWMainActivity"));
		((ViewPager) app.view("vp_hw_content")).setCurrentItem(2, false);
		HWSendActivityTest.awaitScreen(app, "背诵课文第一段");
		app.press("btn_reply");
		assertNotNull(app.next(5000));
		app.type("et_edit_message", "已背诵");
		app.press("btn_right");
		PopupWindow time = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		time.getContentView().findViewById(R.id.btn_confirm).performClick();
		app.press("btn_right");
		app.settle(1500);

		// the teacher's comment on the submission, posted as the teacher's phone posts it, shows in the parent's 查看
		app.start(app.intentFor(".activity.homework.PHWMainActivity"));
		((ViewPager) app.view("vp_hw_content")).setCurrentItem(2, false);
		assertEquals(app.string("hw_check"), HWSendActivityTest.awaitText(app, "btn_reply", app.string("hw_check")));
		app.press("btn_reply");
		assertNotNull(app.next(5000));
		HWSendActivityTest.awaitScreen(app, "已背诵");
		String theme = ((MessageTheme) ((CommentExpandableListView) app.view("prl_zyq_list")).getRefreshableView()
				.getExpandableListAdapter().getGroup(0)).id;
		AppRunner.postForm(server.urlOf("/homework/comment"), "message_id=" + theme + "&type=2&user_id=1002&content="
				+ URLEncoder.encode("{\"content\":\"" + COMMENT + "\",\"url\":[]}", "UTF-8"));
		app.awaitPushed(() -> !new ThemeCommentDao().queryByTheme(theme).isEmpty());
		app.start(app.current().getIntent());
		assertTrue(HWSendActivityTest.awaitScreen(app, COMMENT).contains(COMMENT));

		app.freshPhone();
		app.signedInOnMain("t_zhao", "123456");
		app.awaitPushed(() -> !server.posted("url_push_queryHomework").isEmpty());
		app.settle(1000);
		app.start(app.intentFor(".activity.homework.HWListOfTeacherActivity"));
		app.press("id_rl_hw_lixian");
		assertNotNull(app.next(5000));
		HWSendActivityTest.awaitScreen(app, "已提交:1/2");
		app.press("btn_reply");
		assertNotNull(app.next(5000));
		app.settle(1500);
		assertFalse(server.posted("url_get_tpl_version").isEmpty());
		String circle = HWSendActivityTest.awaitScreen(app, "已背诵");
		assertTrue(circle, circle.contains("已背诵"));

		app.press("btn_correct_all");
		app.awaitQuiet();
		assertEquals(1, server.posted("/homework/getThemeStatus").size());
		// the homework's history row now offers to look at the corrected homework
		app.start(app.intentFor(".activity.homework.HWListOfTeacherActivity"));
		app.press("id_rl_hw_lixian");
		assertNotNull(app.next(5000));
		assertEquals(app.string("hw_goto_watch"), HWSendActivityTest.awaitText(app, "btn_reply", app.string("hw_goto_watch")));
	}
}
