package com.valrivel.register.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.valrivel.lbs.ui.activity.GDLbsActivity;
import com.valrivel.lbs.ui.activity.LbsCards;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Replace the student card (换卡): the card manager opens the scan screen in "huanji" mode for a card
 * of type 2; a typed card number is checked with the server; a card of another type is refused in the app,
 * one of the same type replaces the old card on the server. Then twice in a row from the map's 设置 → 换卡 (the
 * result's button opens the new card's map), each replacement sending the card in use as the old one.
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

		assertTrue(LbsCards.reach(app, "nav_settings", "huanji_set_rl") instanceof ScanActivity);
		Registering.showQr(app, "29000098");
		assertEquals("29000099", Registering.changeAsked(app, 2).params.get("oldCardCode"));
		app.settle(500);
		assertEquals("换卡成功", app.lastToast());
		assertTrue(Registering.openNewMap(app) instanceof GDLbsActivity);
		app.settle(1000);
		app.press("nav_settings");
		assertNotNull(app.next(15000));
		app.press("huanji_set_rl");
		assertTrue(app.next(15000) instanceof ScanActivity);
		Registering.showQr(app, "29000097");
		change = Registering.changeAsked(app, 3);
		assertEquals("29000098", change.params.get("oldCardCode"));
		app.settle(500);
		assertEquals("换卡成功", app.lastToast());
	}
}
