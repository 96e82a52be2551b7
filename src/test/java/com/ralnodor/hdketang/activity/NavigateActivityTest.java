package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnodor.hdketang.AppRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The first-run guide: after the first sign-in the guide shows; its last page's button opens the main
 * tabs and clears the first-use flag, so the next launch goes straight to the main tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigateActivityTest {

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
	public void guideEndsInMainAndIsNotShownAgain() throws Exception {
		app.launch();
		app.next(15000);
		app.settle(1000);
		app.signIn(AppRunner.SEED_ACCOUNT, AppRunner.SEED_PASSWORD);
		assertNotNull("sign-in failed: " + app.lastToast(), app.next(20000));
		assertTrue(app.isOn(AppRunner.GUIDE));

		app.finishGuide();
		assertNotNull(app.next(15000));
		assertTrue("guide opened " + app.current().getClass().getName(), app.isOn(AppRunner.MAIN));
		app.close();

		app.launch();
		assertNotNull(app.next(15000));
		assertTrue("next launch opened " + app.current().getClass().getName(), app.isOn(AppRunner.MAIN));
	}
}
