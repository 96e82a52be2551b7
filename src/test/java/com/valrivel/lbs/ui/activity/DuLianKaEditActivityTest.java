package com.valrivel.lbs.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.entity.StudentCardInfo;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.ralnodor.hdketang.util.UserCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The card's contact number (读联卡): the card manager opens the edit screen with the number the
 * server holds for the card; saving a new mobile sends it with the card number, and on success the app keeps
 * the new number for the card and closes the screen; after a new sign-in the card's map lists the new number.
 */
@RunWith(RobolectricTestRunner.class)
public class DuLianKaEditActivityTest {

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
	public void changesTheCardsContactNumber() throws Exception {
		app.signedInOnMain(AppRunner.SEED_ACCOUNT, AppRunner.SEED_PASSWORD);
		app.start(app.intentFor(".activity.SettingActivity")); // 我
		app.press("stucard_layout");
		assertNotNull(app.next(15000));
		app.settle(500);
		app.press("set_familynum_layout");
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(DuLianKaEditActivity.class.getName()));
		SchoolServer.Posted ask = app.awaitPosted("/lbs/v1/card/student/mobile", 15000);
		assertNotNull("card number not asked", ask);
		assertEquals("29000001", ask.params.get("cardId"));
		assertEquals("13700000001", ((EditText) app.view("dulianka")).getText().toString());

		app.type("dulianka", "13712345678");
		app.press("btn_setting_right2");
		SchoolServer.Posted change = app.awaitPosted("/registe/changeStudentInfo", 15000);
		assertNotNull("number not sent", change);
		assertEquals("studentContactNumber", change.params.get("replaceType"));
		assertEquals("29000001", change.params.get("oldCardCode"));
		assertEquals("13712345678", change.params.get("contactNumber"));
		assertTrue("screen still open: " + app.lastToast(), app.current().isFinishing());
		StudentCardInfo card = UserCache.loadStudentCardInfo();
		assertEquals("13712345678", card.getMobile());
		// the card-number and e-card phone screens (no opener in the app) show the kept number and their title
		app.start(app.intentFor(DuLianKaActivity.class.getName()));
		assertEquals("13712345678", ((android.widget.TextView) app.view("duliankahao")).getText().toString());
		app.start(app.intentFor(ElecPhoneNumActivity.class.getName()));
		assertEquals(app.string("params_elecardnum"), ((android.widget.TextView) app.view("title")).getText().toString());

		// a new sign-in takes the number from the school's record: the map's member list shows the new one
		app.logout();
		app.signedInOnMain(AppRunner.SEED_ACCOUNT, AppRunner.SEED_PASSWORD);
		assertTrue(LbsCards.reach(app) instanceof GDLbsActivity);
		app.press("member_bt");
		assertTrue(app.screenText(), app.screenText().contains("13712345678"));
	}
}
