package com.valrivel.lbs.ui.activity;

import android.widget.Switch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 63, the monitoring ("listen") switch: the screen shows the card's state, a switch change is sent, and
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
		// the card's settings menu (the map's bottom bar opens it) opens the switch
		LbsCards.open(app, SettingMoreActivity.class, LbsCards.liMingCard());
		assertTrue(((android.widget.TextView) app.view("title")).getText().toString().contains("李明"));
		app.press("monitor_set_rl");
		assertNotNull(app.next(15000));
		app.settle(1500);
		Switch sw = (Switch) app.view("btn_switch");
		assertTrue(!sw.isChecked());

		sw.setChecked(true);
		app.settle(1500);
		assertEquals("1", LbsCards.last(server, "/lbs/v1/setting/listen/update").get("mode"));
		assertEquals(app.string("set_success_tip"), app.lastToast());

		LbsCards.open(app, MonitorSwitch.class, LbsCards.liMingCard());
		app.settle(1500);
		assertTrue("kept state not shown", ((Switch) app.view("btn_switch")).isChecked());
	}

	@Test
	public void cardOfAnotherFamilyIsRefused() throws Exception {
		AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("p_li", "123456");
		// a watch's settings menu opens the switch
		LbsCards.open(app, PeiQiSettingMoreActivity.class, LbsCards.chenHongWatch());
		assertTrue(((android.widget.TextView) app.view("title")).getText().toString().contains("陈红"));
		app.press("monitor_set_rl");
		assertNotNull(app.next(15000));
		app.settle(1500);
		assertEquals("无权操作该卡片:20004", app.lastToast());
	}
}
