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
 * The watch's alarm clock: the picked time, days and switch go to the server as one alarm (off while the
 * switch is left off), and the screen opened again shows the alarm's time and days; one tap turns an alarm shown off
 * on, and after a loaded rule, off or on, a day's tap turns it the other way from how it shows.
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

		// days and time picked, the switch left off (its time panel hidden): the alarm is saved off
		assertEquals(View.GONE, app.view("rl_settingtime_clockset").getVisibility());
		assertEquals("周日-周一-周二-周三-周四-周五-周六-", LbsCards.days(app));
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

		// opened again with the alarm off: its days show, one tap turns it on, one turns 周四 off
		LbsCards.watchParameter(app, "clock_set_rl");
		assertEquals("06:20", ((TextView) app.view("tv_clocktime")).getText().toString());
		assertEquals("周日-周一-周二+周三-周四+周五-周六+", LbsCards.days(app));
		app.press("iv_clock_toggle");
		assertEquals(View.VISIBLE, app.view("rl_settingtime_clockset").getVisibility());
		app.press("tv_thur");
		picker = (TimePicker) app.view("clock_timePicker");
		picker.setHour(7);
		picker.setMinute(30);
		app.press("btn_setting_right2");
		app.settle(1500);
		assertEquals("[{\"alarm_time\":\"07:30\",\"rule\":\"00100011\"}]",
				LbsCards.last(server, "/lbs/pqv1/setting/alarm/update").get("data"));

		// opened again with the alarm on: one tap turns 周二 off
		LbsCards.watchParameter(app, "clock_set_rl");
		assertEquals("07:30", ((TextView) app.view("tv_clocktime")).getText().toString());
		app.press("tv_tues");
		assertEquals("周日-周一-周二-周三-周四-周五-周六+", LbsCards.days(app));
		app.press("btn_setting_right2");
		app.settle(1500);
		assertEquals("[{\"alarm_time\":\"07:30\",\"rule\":\"00000011\"}]",
				LbsCards.last(server, "/lbs/pqv1/setting/alarm/update").get("data"));
	}
}
