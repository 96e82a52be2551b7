package com.valrivel.register.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 56, replace the student card (换卡): the card manager opens the scan screen in "huanji" mode for a card
 * of type 2; a typed card number is checked with the server; a card of another type is refused in the app,
 * one of the same type replaces the old card on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

	private static final String CHANGE = "/registe/changeStudentInfo";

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
	public void replacesTheCardWithOneOfTheSameType() throws Exception {
		SchoolServer server = AppRunner.server();
		app.signedInOnMain(AppRunner.SEED_ACCOUNT, AppRunner.SEED_PASSWORD);
		app.start(app.intentFor(".activity.SettingActivity")); // 我
		app.press("stucard_layout");
		assertNotNull(app.next(15000));
		app.settle(500);
		app.press("set_cardnum_layout");
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(ScanActivity.class.getName()));

		// a watch's number (type 5) is no replacement for a student card (type 2)
		app.type("sn", "860000000009999");
		app.press("btn_right");
		assertNotNull(app.awaitPosted("url_regeist_snvalid", 15000));
		app.settle(300);
		assertEquals(app.string("errinfo_change_card"), app.lastToast());
		assertTrue(server.posted(CHANGE).isEmpty());

		app.type("sn", "29000099");
		app.press("btn_right");
		SchoolServer.Posted change = app.awaitPosted(CHANGE, 15000);
		assertNotNull("card not replaced", change);
		assertEquals("card", change.params.get("replaceType"));
		assertEquals("29000001", change.params.get("oldCardCode"));
		assertEquals("29000099", change.params.get("cardCode"));
		assertEquals("换卡成功", app.lastToast());
	}
}
