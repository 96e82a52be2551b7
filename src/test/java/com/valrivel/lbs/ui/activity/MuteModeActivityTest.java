package com.valrivel.lbs.ui.activity;

import android.widget.Switch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Do-not-disturb / school mode: the card's periods are shown, turning a period on sends both periods
 * with its rule switched on (a Beidou card through the school-mode path), and the screen opened again shows
 * it on.
 */
@RunWith(RobolectricTestRunner.class)
public class MuteModeActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void periodSwitchedOnIsSentAndShownAgain() throws Exception {
		SchoolServer server = AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("p_li", "123456");
		LbsCards.reach(app, "nav_settings", "miandarao_set_rl");
		assertTrue(((TextView) app.view("shijianduaninfo")).getText().toString().contains("08:00"));
		Switch first = (Switch) app.view("btn_switch1");
		assertFalse(first.isChecked());

		first.setChecked(true);
		app.settle(2000);
		String data = LbsCards.last(server, "/lbs/v1/setting/school/mode/update").get("data");
		assertTrue(data, data.contains("\"rule\":\"11111100\"") && data.contains("14:00"));

		LbsCards.reach(app, "nav_settings", "miandarao_set_rl");
		assertTrue("kept state not shown", ((Switch) app.view("btn_switch1")).isChecked());
		assertFalse(((Switch) app.view("btn_switch2")).isChecked());
		app.press("m_timer2");
		assertTrue("no period editor", app.next(3000) instanceof MuteModeSetActivity);
	}
}
