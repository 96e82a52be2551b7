/*
 * Signs in as p_li, opens the monitoring switch under the map's settings, turns it on, checks the
 * sent mode and the toast, then reaches the screen again to see the kept state. No save button is
 * pressed; the change itself sends the request.
 */
package com.valrivel.lbs.ui.activity;

import android.widget.Switch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The monitoring ("listen") switch: the screen shows the card's state, a switch change is sent, and
 * the screen opened again shows the kept state.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorSwitchTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void switchIsSentAndShownAgain() throws Exception {
		SchoolServer server = AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("p_li", "123456");
		LbsCards.reach(app, "nav_settings", "monitor_set_rl");
		Switch sw = (Switch) app.view("btn_switch");
		// The card starts with monitoring off, so turning it on is a real change.
		assertTrue(!sw.isChecked());

		// Setting the switch in code fires its change listener; the settle lets the request and
		// its answer finish.
		sw.setChecked(true);
		app.settle(1500);
		// "1" is the mode sent for on.
		assertEquals("1", LbsCards.last(server, "/lbs/v1/setting/listen/update").get("mode"));
		assertEquals(app.string("set_success_tip"), app.lastToast());

		LbsCards.reach(app, "nav_settings", "monitor_set_rl");
		assertTrue("kept state not shown", ((Switch) app.view("btn_switch")).isChecked());
	}
}
