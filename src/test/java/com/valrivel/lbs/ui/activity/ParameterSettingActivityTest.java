package com.valrivel.lbs.ui.activity;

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
 * The watch's parameters and SOS key: the screen loads the card's parameters, the switch sends the
 * new SOS-key state, and the server keeps it (the next load shows it, so the next press turns it back).
 */
@RunWith(RobolectricTestRunner.class)
public class ParameterSettingActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void sosKeySwitchIsSentAndKept() throws Exception {
		SchoolServer server = AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("p_chen", "654321");
		assertTrue(LbsCards.reach(app, "nav_settings", "params_set_rl") instanceof ParameterSettingActivity);
		assertNotNull("parameters not loaded", LbsCards.last(server, "/lbs/pqv1/setting/card_param"));

		app.press("iv_onandoff_params");
		app.settle(1500);
		assertEquals("1", LbsCards.last(server, "/lbs/pqv1/setting/powerkey/update").get("disable"));
		assertEquals("开关设置成功", app.lastToast());

		LbsCards.reach(app, "nav_settings", "params_set_rl");
		app.press("iv_onandoff_params");
		app.settle(1500);
		assertEquals("kept state not loaded", "0",
				LbsCards.last(server, "/lbs/pqv1/setting/powerkey/update").get("disable"));
	}
}
