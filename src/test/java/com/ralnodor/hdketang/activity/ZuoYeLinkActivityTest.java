/*
 * Signs in as p_li, opens the homework link list and finds its entries by their left icon drawable
 * rather than by text. A click on the offline entry must start the history screen with
 * message_type 9. A click on the recommendation entry must start the recommendation screen, whose
 * title label is then checked.
 */
package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.ZuoYeLink;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The homework entry links: the "离线作业" entry opens the offline-homework history (type 9).
 */
@RunWith(RobolectricTestRunner.class)
public class ZuoYeLinkActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void offlineEntryOpensTheOfflineHomeworkHistory() throws Exception {
		app = new AppRunner(false);
		AppRunner.server();
		app.signedInOnMain("p_li", "123456");
		app.start(app.intentFor(".activity.ZuoYeLinkActivity"));
		app.settle(500);

		// The pull-to-refresh widget wraps a ListView; its adapter and clicks are used directly.
		ListView list = ((PullToRefreshListView) app.view("zuoye_list")).getRefreshableView();
		int offline = -1;
		// The loop does not break, so the last row with the offline icon wins; -1 stays when there
		// is none.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof ZuoYeLink
					&& ((ZuoYeLink) item).getLeftPicResId() == R.drawable.s_work_lxzy) {
				offline = i;
			}
		}
		assertTrue("no offline-homework entry", offline >= 0);
		list.performItemClick(null, offline, offline);
		Activity history = app.next(3000);
		assertNotNull(history);
		assertTrue(app.isOn(AppRunner.PKG + ".activity.homework.HWHistoryActivity"));
		// The default 0 means a missing extra fails against 9.
		assertEquals(9, history.getIntent().getIntExtra("message_type", 0));

		// the "教师荐课" entry opens the teachers' recommendations (type 11)
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Clicks every row carrying the recommendation icon, not only the first.
			if (item instanceof ZuoYeLink && ((ZuoYeLink) item).getLeftPicResId() == R.drawable.s_work_tj) {
				list.performItemClick(null, i, i);
			}
		}
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.TeacherRecommand"));
		assertEquals("拓展作业", ((android.widget.TextView) app.view("title")).getText().toString());
	}
}
