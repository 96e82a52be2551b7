/*
 * Opens the sound settings, taps its switches and checks each result twice: in the stored booleans
 * and in the "kaiguanstate" broadcasts that Robolectric records on the application. click taps a
 * switch and then idles the main looper so that its handling runs before the asserts. pref reads a
 * stored switch, and broadcastOpers turns the recorded broadcasts into "oper=value" strings in the
 * order they were sent.
 */
package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.util.PrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification sound settings: turning the sound off turns ring and vibration off with it (stored
 * for NotificationHelper and broadcast as "kaiguanstate"); turning it on again restores both; the screen
 * shows the stored state when opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindSettingActivityTest {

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

	/** Taps a switch (a CheckBox toggles without a click listener). */
	private void click(String id) {
		app.view(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static boolean pref(String key) {
		// A missing key reads as true, so switches that were never stored count as on, as all
		// three show at first.
		return PrefUtil.getBoolean(RuntimeEnvironment.getApplication(), key, true);
	}

	private List<String> broadcastOpers() {
		List<String> opers = new ArrayList<String>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("kaiguanstate".equals(i.getAction())) {
				// The "oper" extra names which boolean extra holds the value; for example, oper
				// "zhendong" with zhendong false gives "zhendong=false". A missing boolean
				// defaults to true.
				opers.add(i.getStringExtra("oper") + "=" + i.getBooleanExtra(i.getStringExtra("oper"), true));
			}
		}
		return opers;
	}

	@Test
	public void soundOffSilencesRingAndVibrationUntilTurnedOnAgain() throws Exception {
		app.start(app.intentFor(".activity.RemindSettingActivity"));
		CheckBox sound = (CheckBox) app.view("btn_switch");
		CheckBox ring = (CheckBox) app.view("btn_ring_switch");
		CheckBox vibration = (CheckBox) app.view("btn_vibration_switch");
		assertTrue(sound.isChecked() && ring.isChecked() && vibration.isChecked());

		// ring alone
		click("btn_ring_switch");
		// Turning ring off alone leaves vibration stored as on.
		assertFalse(pref("push_ring_swith"));
		assertTrue(pref("push_vibration_swith"));

		click("btn_switch");
		assertFalse(pref("push_audio_swith"));
		assertFalse(pref("push_ring_swith"));
		assertFalse(pref("push_vibration_swith"));
		assertFalse(ring.isChecked() || vibration.isChecked());
		// While sound is off the ring switch cannot be tapped.
		assertFalse(ring.isClickable());
		assertTrue(broadcastOpers().contains("shengyin=false"));
		assertTrue(broadcastOpers().contains("zhendong=false"));

		// A new screen must show the stored state rather than defaults, so sound is unchecked and
		// vibration still cannot be tapped.
		app.start(app.intentFor(".activity.RemindSettingActivity"));
		assertFalse(((CheckBox) app.view("btn_switch")).isChecked());
		assertFalse(app.view("btn_vibration_switch").isClickable());
		click("btn_switch");
		assertTrue(pref("push_audio_swith") && pref("push_ring_swith") && pref("push_vibration_swith"));
		assertTrue(((CheckBox) app.view("btn_ring_switch")).isChecked());
		// Only the last recorded broadcast is checked, so after sound is turned on again,
		// vibration's "on" is the final one sent.
		assertEquals("zhendong=true", broadcastOpers().get(broadcastOpers().size() - 1));
	}
}
