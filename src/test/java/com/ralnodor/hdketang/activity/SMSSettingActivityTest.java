package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.util.PrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The personalised-SMS switch: it is off at first, is stored per signed-in user (the key the notice
 * and homework senders read) and shows the stored state when opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class SMSSettingActivityTest {

	private AppRunner app;

	@Before
	public void setUp() {
		app = new AppRunner(false);
	}

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void switchIsStoredForTheSignedInUser() throws Exception {
		app.signedInOnMain("t_wang", "123456");
		app.start(app.intentFor(".activity.SMSSettingActivity"));
		assertFalse(((CheckBox) app.view("switch_individuation_sms")).isChecked());
		app.view("switch_individuation_sms").performClick();
		assertTrue(PrefUtil.getBoolean(RuntimeEnvironment.getApplication(), "1001individuation_sms", false));
		// another account on this device keeps its own setting
		assertFalse(PrefUtil.getBoolean(RuntimeEnvironment.getApplication(), "1002individuation_sms", false));

		app.start(app.intentFor(".activity.SMSSettingActivity"));
		assertTrue(((CheckBox) app.view("switch_individuation_sms")).isChecked());
	}
}
