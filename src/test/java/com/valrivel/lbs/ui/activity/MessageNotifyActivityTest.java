package com.valrivel.lbs.ui.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.AppRunner;
import com.valrivel.lbs.datafactory.table.SettingResultTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The watch's alerts: the watch's result of a setting (class hours switched on), which the server
 * pushes on the channel "lbs" (channel "setting"), is stored for the card, and the map's alerts and the push
 * history of the watch's settings show it.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageNotifyActivityTest {

	private AppRunner app;

	@Before
	public void setUp() {
		app = new AppRunner(false);
	}

	@After
	public void tearDown() {
		app.close();
	}

	@Test
	public void showsTheWatchsPushedResult() throws Exception {
		app.signedInOnMain("p_chen", "654321");
		// the phone on the push channel (the server's heartbeat answer, which carries nothing)
		app.pushWhenLoggedIn("p_chen", "{\"type\":\"ping\",\"value\":\"\"}");
		LbsCards.watchParameter(app, "schtimedisable_set_rl");
		app.press("iv_onandoff");
		app.press("btn_setting_right2");
		app.settle(1500);

		LbsCards.reach(app, "ib_meg_notify");
		assertEquals("手表已开启上课禁用", firstMessage("lv_message_list"));
		LbsCards.reach(app, "nav_settings", "rl_msg_record");
		assertEquals("手表已开启上课禁用", firstMessage("push_list"));
	}

	private String firstMessage(String listId) {
		ListView list = ((PullToRefreshListView) app.view(listId)).getRefreshableView();
		int headers = list.getHeaderViewsCount();
		assertEquals(1, list.getAdapter().getCount() - headers - list.getFooterViewsCount());
		return ((SettingResultTable) list.getAdapter().getItem(headers)).getMsg();
	}
}
