package com.valrivel.lbs.ui.activity;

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
 * Job 67, the watch's alarm clock: the picked time, days and switch go to the server as one alarm, and the
 * screen opened again shows the alarm's time.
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

		app.press("tv_mon");
		app.press("tv_fri");
		app.press("iv_clock_toggle");
		app.press("iv_clock_toggle");
		TimePicker picker = (TimePicker) app.view("clock_timePicker");
		picker.setHour(7);
		picker.setMinute(30);
		app.press("btn_setting_right2");
		app.settle(1500);
		assertEquals("[{\"alarm_time\":\"07:30\",\"rule\":\"01000101\"}]",
				LbsCards.last(server, "/lbs/pqv1/setting/alarm/update").get("data"));
		assertEquals("设置成功", app.lastToast());

		LbsCards.watchParameter(app, "clock_set_rl");
		assertEquals("07:30", ((TextView) app.view("tv_clocktime")).getText().toString());
	}
}
