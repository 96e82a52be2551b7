package com.valrivel.lbs.ui.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.service.socket.PushMessageHandler;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.datafactory.table.SettingResultTable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 71, the watch's alerts: a message of the push channel "lbs" (channel "setting", as the push server
 * sends it) is stored for the card, and the alerts screen and the push history of that card show it.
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
	public void showsAnAlertPushedForTheCard() throws Exception {
		app.signedInOnMain("p_chen", "654321");
		PingAnTongUserTable card = WatchCard.of(app, "860000000003002", "陈红");
		JSONObject value = new JSONObject().put("cardId", "860000000003002").put("msg", "手表已开启上课禁用")
				.put("time", "2026-12-16 08:00:00");
		JSONObject push = new JSONObject().put("type", "lbs").put("channel", "setting").put("value", value.toString());
		PushMessageHandler.getInstance().dispatchAsync(app.current(), push);
		app.settle(800);

		app.start(app.intentFor(MessageNotifyActivity.class.getName()).putExtra("student", card));
		app.settle(500);
		assertEquals("手表已开启上课禁用", firstMessage("lv_message_list"));

		app.start(app.intentFor(PushHistoryActivity.class.getName()).putExtra("student", card));
		app.settle(500);
		assertEquals("手表已开启上课禁用", firstMessage("push_list"));
	}

	private String firstMessage(String listId) {
		ListView list = ((PullToRefreshListView) app.view(listId)).getRefreshableView();
		int headers = list.getHeaderViewsCount();
		assertEquals(1, list.getAdapter().getCount() - headers - list.getFooterViewsCount());
		return ((SettingResultTable) list.getAdapter().getItem(headers)).getMsg();
	}
}
