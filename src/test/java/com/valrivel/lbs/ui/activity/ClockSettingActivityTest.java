package com.valrivel.lbs.ui.activity;

import android.view.View;
import android.widget.TimePicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 67, the watch's alarm clock: the picked time, days and switch go to the server as one alarm (off while the
 * switch is left off), and the screen opened again shows the alarm's time; one tap turns an alarm shown off on.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockSettingActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void alarmIsSentAndShownAgain() throws Exception {
		SchoolServer server = AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("p_chen", "654321");
		LbsCards.watchParameter(app, "clock_set_rl");
		assertNotNull("alarms not loaded", LbsCards.last(server, "/lbs/pqv1/setting/alarm"));

		// days and time picked, the switch left off: the alarm is saved off
		app.press("tv_tues");
		app.press("tv_thur");
		app.press("tv_sat");
		TimePicker picker = (TimePicker) app.view("clock_timePicker");
		picker.setHour(6);
		picker.setMinute(20);
		app.press("btn_setting_right2");
		app.settle(1500);
		assertEquals("[{\"alarm_time\":\"06:20\",\"rule\":\"00101010\"}]",
				LbsCards.last(server, "/lbs/pqv1/setting/alarm/update").get("data"));
		assertEquals("设置成功", app.lastToast());

		// opened again with the alarm off: one tap turns it on
		LbsCards.watchParameter(app, "clock_set_rl");
		assertEquals("06:20", ((TextView) app.view("tv_clocktime")).getText().toString());
		app.press("iv_clock_toggle");
		assertEquals(View.VISIBLE, app.view("rl_settingtime_clockset").getVisibility());
		picker = (TimePicker) app.view("clock_timePicker");
		picker.setHour(7);
		picker.setMinute(30);
		app.press("btn_setting_right2");
		app.settle(1500);
		assertEquals("[{\"alarm_time\":\"07:30\",\"rule\":\"00101011\"}]",
				LbsCards.last(server, "/lbs/pqv1/setting/alarm/update").get("data"));

		LbsCards.watchParameter(app, "clock_set_rl");
		assertEquals("07:30", ((TextView) app.view("tv_clocktime")).getText().toString());
	}
}
