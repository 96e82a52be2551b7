package com.ralnodor.hdketang.activity.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 32, daily recommendations (type 5): a received recommendation shows under "最新" by its title, and a tap
 * opens it in RecommendDetail at its address.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpertRecommendTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void recommendationShowsAndOpens() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("p_li", "123456");
		String page = "http://127.0.0.1:" + server.getPort() + "/static/recommend/9001.html";
		Message m = new Message();
		m.message_id = "9001";
		m.message_type = 5;
		m.sender_id = "1001";
		m.receiver_id = "2001";
		m.receiver_type = 1;
		m.message_source = "1";
		m.content = "[{\"title\":\"如何培养孩子的阅读习惯\",\"content_url\":\"" + page
				+ "\",\"item_type\":\"1\",\"image_url\":\"\"}]";
		m.created_at = "2026-01-05 08:00:00";
		m.is_come = 1;
		m.is_read = 0;
		new MessageDao().saveMessage(RuntimeEnvironment.getApplication(), m);

		app.start(app.intentFor(".activity.messages.ExpertRecommend").putExtra("message_type", 5));
		app.settle(1000);
		assertTrue(app.screenText(), app.screenText().contains("如何培养孩子的阅读习惯"));

		ListView list = ((PullToRefreshListView) app.view("lv_ptr")).getRefreshableView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Message) {
				list.getAdapter().getView(i, null, list).performClick();
				break;
			}
		}
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.RecommendDetail"));
		android.webkit.WebView web = findWeb(app.current().getWindow().getDecorView());
		assertNotNull(web);
		assertEquals(page, org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
	}

	private static android.webkit.WebView findWeb(android.view.View v) {
		if (v instanceof android.webkit.WebView) {
			return (android.webkit.WebView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				android.webkit.WebView w = findWeb(g.getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}
}
