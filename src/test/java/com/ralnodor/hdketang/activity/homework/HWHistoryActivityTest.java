package com.ralnodor.hdketang.activity.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.standin.SchoolServer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The teacher's history of offline homework (the homework tab → 离线作业): the homework sent is listed with
 * its text and its submit state is asked of the server; a homework nobody has submitted yet cannot be opened for
 * review, and its row offers to remind (催交); a parent's submission pulled on the teacher's phone (push 502) keeps
 * the row's homework; on a reinstalled phone each scroll to the list's end appends the older homework.
 */
@RunWith(RobolectricTestRunner.class)
public class HWHistoryActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void historyListsTheSentHomeworkAndAsksItsSubmitState() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("t_zhao", "123456");
		HWSendActivityTest.sendHomework(app, "背诵课文第一段", "李明", "陈红");
		app.start(app.intentFor(".activity.homework.HWListOfTeacherActivity"));
		app.settle(1500);
		app.press("id_rl_hw_lixian");
		assertNotNull(app.next(5000));
		String screen = HWSendActivityTest.awaitScreen(app, "已提交:0/2");
		assertTrue(screen, screen.contains("背诵课文第一段") && screen.contains("催交") && screen.contains("已提交:0/2"));
		assertTrue(server.posted("/message/getStatisticalNums").size() > 0);
		app.press("rl_content");
		assertEquals(app.string("toast_no_hw_submit"), app.lastToast());

		// the next homework, which p_li, signed in on this phone after the teacher's logout, submits; the teacher,
		// signed in again, is pushed the submission (502) and pulls it
		HWSendActivityTest.sendHomework(app, "量一量家里冰箱的高度，用厘米记下来", "李明", "陈红");
		app.logout();
		app.signedInOnMain("p_li", "123456");
		HWSubmitActivityTest.submitHomework(app, "量一量家里冰箱的高度，用厘米记下来", "85厘米");
		app.logout();
		app.signedInOnMain("t_zhao", "123456");
		app.start(app.intentFor(".activity.homework.HWListOfTeacherActivity"));
		app.awaitQuiet();
		app.awaitPushed(() -> !server.posted("url_push_queryHomework").isEmpty());
		app.awaitQuiet();
		app.press("id_rl_hw_lixian");
		assertNotNull(app.next(5000));
		screen = HWSendActivityTest.awaitScreen(app, "已提交:1/2");
		assertTrue(screen, screen.contains("量一量家里冰箱的高度，用厘米记下来") && screen.contains("已提交:1/2"));
	}

	@Test
	public void reinstalledPhoneBringsTheOlderHomeworkAtTheListEnd() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("t_zhao", "123456");
		HWSendActivityTest.sendHomework(app, "背诵课文第一段", "李明", "陈红");
		// twelve more from his other phone, sent as the app sends them
		List<String> expected = new ArrayList<String>(Arrays.asList("背诵课文第一段"));
		Map<String, String> sent = server.posted("url_send_homework").get(0).params;
		for (int i = 2; i <= 13; i++) {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> e : sent.entrySet()) {
				String value = e.getKey().equals("text") ? e.getValue().replace("背诵课文第一段", "练习" + i) : e.getValue();
				form.append(e.getKey()).append('=').append(URLEncoder.encode(value, "UTF-8")).append('&');
			}
			AppRunner.postForm(server.urlOf("url_send_homework"), form.toString());
			expected.add(0, "练习" + i);
		}
		app.freshPhone();
		app.signedInOnMain("t_zhao", "123456");
		app.start(app.intentFor(".activity.homework.HWListOfTeacherActivity"));
		app.awaitQuiet();
		app.press("id_rl_hw_lixian");
		assertNotNull(app.next(5000));
		HWSendActivityTest.awaitScreen(app, "练习13");
		// each scroll to the list's end appends the older homework
		PullToRefreshListView list = (PullToRefreshListView) app.view("msg_list");
		ListView rows = list.getRefreshableView();
		List<String> listed = new ArrayList<String>();
		for (int scroll = 0; scroll < 3; scroll++) {
			list.onScroll(rows, 0, rows.getCount(), rows.getCount());
			list.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			app.awaitQuiet();
			listed.clear();
			for (int i = 0; i < rows.getCount(); i++) {
				if (rows.getItemAtPosition(i) instanceof HWContent) {
					listed.add(((HWContent) rows.getItemAtPosition(i)).text);
				}
			}
		}
		assertEquals(expected, listed);
	}
}
