package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralnodor.hdketang.AppRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Launch and route: the manifest's launcher shows the splash, then opens sign-in when no user is
 * stored, the first-run guide for a stored user on first use, and the main tabs once the guide was seen.
 * Runs against the school server stand-in (AppRunner).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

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
	public void withoutStoredUserOpensSignIn() throws Exception {
		app.launch();
		assertTrue(app.isOn(AppRunner.LAUNCHER));
		assertNotNull(app.next(15000));
		assertTrue("opened " + app.current().getClass().getName(), app.isOn(AppRunner.SIGN_IN));
	}

	@Test
	public void storedUserOpensGuideOnFirstUseThenMain() throws Exception {
		app.launch();
		app.next(15000);
		app.settle(1000);
		app.signIn(AppRunner.SEED_ACCOUNT, AppRunner.SEED_PASSWORD);
		assertNotNull("sign-in failed: " + app.lastToast(), app.next(20000));
		app.close();

		app.launch();
		assertNotNull(app.next(15000));
		assertTrue("first use opened " + app.current().getClass().getName(), app.isOn(AppRunner.GUIDE));
		app.close();

		AppRunner.callStatic("com.ralnodor.hdketang.util.PrefUtil", "putBoolean",
				new Class<?>[] { Context.class, String.class, boolean.class }, RuntimeEnvironment.getApplication(),
				"is_frist_parent_use", false);
		app.launch();
		assertNotNull(app.next(15000));
		assertTrue("later use opened " + app.current().getClass().getName(), app.isOn(AppRunner.MAIN));
	}
}
