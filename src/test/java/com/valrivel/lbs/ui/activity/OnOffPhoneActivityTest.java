package com.valrivel.lbs.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Scheduled power on/off: the switch and the times go to the server, which keeps them as the watch's
 * parameters (the parameter screen hands them to this screen again).
 */
@RunWith(RobolectricTestRunner.class)
public class OnOffPhoneActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void scheduleIsSentAndKept() throws Exception {
		SchoolServer server = AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("p_chen", "654321");
		LbsCards.watchParameter(app, "onandoff_set_rl");
		assertEquals("0", app.current().getIntent().getStringExtra("schedule_state"));

		app.press("iv_onandoff"); // on, with the watch's times 07:00 / 22:00
		app.press("btn_setting_right2");
		app.settle(1500);
		String data = LbsCards.last(server, "/lbs/pqv1/setting/schedule_onoff/update").get("data");
		assertTrue(data, data.contains("\"schedule_state\":\"1\"") && data.contains("07:00"));
		assertEquals("设置成功", app.lastToast());

		LbsCards.watchParameter(app, "onandoff_set_rl");
		assertEquals("1", app.current().getIntent().getStringExtra("schedule_state"));
	}
}
