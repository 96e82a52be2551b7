/*
 * Drives the app from sign-in to the screen behind longdiscontrol_set_rl, then presses the search
 * button. It checks both the command posted to the server and the toast shown afterwards.
 */
package com.valrivel.lbs.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Find the watch: the button sends control 12 for the watch's card to /lbs/pqv1/setting/control/update
 * (ApiUrls.REQUEST_CODE_MESSAGE) and the app tells the watch was found.
 */
@RunWith(RobolectricTestRunner.class)
public class DistanceControlActivityTest {

	private AppRunner app;

	@Before
	public void setUp() {
		app = new AppRunner(false);
	}

	@After
	public void tearDown() {
		app.close();
	}

	@Test
	public void findsTheWatch() throws Exception {
		app.signedInOnMain("p_chen", "654321");
		LbsCards.watchParameter(app, "longdiscontrol_set_rl");
		app.press("btn_search");
		// Waits up to 15 seconds for the post; a null means the command never reached the server.
		SchoolServer.Posted sent = app.awaitPosted("/lbs/pqv1/setting/control/update", 15000);
		assertNotNull("command not sent", sent);
		assertEquals("12", sent.params.get("control"));
		assertEquals("860000000003002", sent.params.get("cardId"));
		// Gives the app a short pause to handle the server's reply and show its toast before the
		// toast is read.
		app.settle(300);
		assertEquals("已找到手机", app.lastToast());
	}
}
