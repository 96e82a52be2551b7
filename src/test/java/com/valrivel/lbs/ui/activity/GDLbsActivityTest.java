package com.valrivel.lbs.ui.activity;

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
 * The child's location on a school card (type 2): 学生考勤 opens the map of the child's card, which asks where the
 * card is. The attendance page: the map's bottom bar (考勤) opens the PhonePlat web page of the Domain's
 * pat_url, which is this machine's stand-in, with the role and the parent's data. The bar's 推送记录 opens the
 * card's push history.
 */
@RunWith(RobolectricTestRunner.class)
public class GDLbsActivityTest {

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
	public void attendanceOpensThePhonePlatPage() throws Exception {
		SchoolServer server = AppRunner.server();
		app.signedInOnMain(AppRunner.SEED_ACCOUNT, AppRunner.SEED_PASSWORD);
		assertTrue(LbsCards.reach(app) instanceof GDLbsActivity);
		assertEquals("29000001", LbsCards.last(server, "/lbs/v1/location/current").get("cardId"));
		assertTrue(((android.widget.TextView) app.view("title")).getText().toString().contains("李明"));
		app.press("nav_attendance");
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.UXinPublicWebActivity"));
		String url = app.current().getIntent().getStringExtra("url");
		assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/PhonePlat/index?role="));
		assertTrue(url, url.matches(".*&data=[^&]+"));
	}

	@Test
	public void pushHistoryOpensTheCardsHistory() throws Exception {
		app.signedInOnMain(AppRunner.SEED_ACCOUNT, AppRunner.SEED_PASSWORD);
		assertTrue(LbsCards.reach(app, "nav_pushhistory") instanceof PushHistoryActivity);
		assertEquals("推送记录(李明)", ((android.widget.TextView) app.view("title")).getText().toString());
	}
}
