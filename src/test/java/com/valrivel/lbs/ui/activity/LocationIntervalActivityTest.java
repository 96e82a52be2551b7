package com.valrivel.lbs.ui.activity;

import android.widget.ListView;

import static org.junit.Assert.assertEquals;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The watch's location interval: the picked interval goes to the server in seconds, and the watch's
 * parameters then carry it (the parameter screen passes it on to this screen).
 */
@RunWith(RobolectricTestRunner.class)
public class LocationIntervalActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void pickedIntervalIsSentInSecondsAndKept() throws Exception {
		SchoolServer server = AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("p_chen", "654321");
		LbsCards.watchParameter(app, "locinterval_set_rl");
		assertEquals(600, app.current().getIntent().getIntExtra("interval", 0));

		ListView list = (ListView) app.view("lv_locationtime");
		list.measure(0, 0);
		list.layout(0, 0, 480, 1600);
		app.settle(200);
		list.performItemClick(list.getChildAt(2), 2, 2); // "5分钟"
		app.press("btn_setting_right2");
		app.settle(1500);
		assertEquals("300", LbsCards.last(server, "/lbs/pqv1/setting/loc_interval/update").get("interval"));
		assertEquals("设置成功", app.lastToast());

		LbsCards.watchParameter(app, "locinterval_set_rl");
		assertEquals(300, app.current().getIntent().getIntExtra("interval", 0));
	}
}
