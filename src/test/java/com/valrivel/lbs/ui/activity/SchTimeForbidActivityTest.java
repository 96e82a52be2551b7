package com.valrivel.lbs.ui.activity;

import android.view.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Disabling the watch in class hours: the screen loads the watch's class hours (off), switching on shows the
 * loaded times, changing days and saving sends the week rule as shown with the switch on and those times, and the
 * screen opened again shows the class hours on; a tap of the times opens the slider panel, whose 保存 without
 * dragging sends the times it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SchTimeForbidActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void classHoursSwitchedOnAreSentAndShownAgain() throws Exception {
		SchoolServer server = AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("p_chen", "654321");
		LbsCards.watchParameter(app, "schtimedisable_set_rl");
		assertNotNull("class hours not loaded", LbsCards.last(server, "/lbs/pqv1/setting/mute"));
		assertEquals(View.GONE, app.view("ll_showtime").getVisibility());
		assertEquals(View.GONE, app.view("rl_settingtime_schtime").getVisibility());

		app.press("iv_onandoff");
		assertEquals("08:00-11:30", ((TextView) app.view("tv_show_amtime")).getText().toString());
		assertEquals("周日-周一+周二+周三+周四+周五+周六-", LbsCards.days(app));
		// the days as shown (Mon-Fri): Sunday on, Tuesday off
		app.press("tv_sun");
		app.press("tv_tues");
		app.press("btn_setting_right2");
		app.settle(1500);
		String data = LbsCards.last(server, "/lbs/pqv1/setting/mute/update").get("data");
		assertTrue(data, data.contains("\"rule\":\"11011101\"") && data.contains("\"startTimeAM\":\"08:00\""));
		assertEquals("设置成功", app.lastToast());

		LbsCards.watchParameter(app, "schtimedisable_set_rl");
		assertEquals(View.VISIBLE, app.view("ll_showtime").getVisibility());
		assertEquals("08:00-11:30", ((TextView) app.view("tv_show_amtime")).getText().toString());
		app.press("tv_show_amtime");
		assertEquals(View.VISIBLE, app.view("rl_settingtime_schtime").getVisibility());
		app.press("tv_save");
		assertEquals("9:00-12:00", ((TextView) app.view("tv_show_amtime")).getText().toString());
		app.press("btn_setting_right2");
		app.settle(1500);
		data = LbsCards.last(server, "/lbs/pqv1/setting/mute/update").get("data");
		assertTrue(data, data.contains("\"startTimeAM\":\"9:00\"") && data.contains("\"endTimeAM\":\"12:00\"")
				&& data.contains("\"startTimePM\":\"14:00\"") && data.contains("\"endTimePM\":\"17:00\""));
		assertEquals("设置成功", app.lastToast());
	}
}
