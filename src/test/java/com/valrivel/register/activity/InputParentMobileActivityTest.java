package com.valrivel.register.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * Registering a smart student card (business type 5): the card's mobile and the SMS sent to the
 * card (once failed and sent again), a refused number and the card's QR code scanned, the parent's mobile with its SMS code and the student's edu card, the area,
 * school and class, the student's name; the new card then takes the parents' mobiles as its family numbers, and
 * the parent signs in with the mobile and its last 6 digits.
 */
@RunWith(RobolectricTestRunner.class)
public class InputParentMobileActivityTest {

	private static final String PARENT_MOBILE = "13688887777";
	private static final String CARD_MOBILE = "13722223333";
	private static final String SN = "860000000004321";

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void studentCardIsRegisteredAndParentSignsIn() throws Exception {
		SchoolServer server = AppRunner.server();
		app = new AppRunner(false);
		Registering.open(app, "rl_zhinengxueshengka");
		Registering.toScan(app, CARD_MOBILE, true); // the SMS to the card: failed, then sent
		Registering.showRefusedQr(app);
		Registering.showQr(app, SN);
		assertTrue("card not taken: " + app.lastToast(), app.next(15000) instanceof Register1Activity);
		Registering.enterCardAndCode(app, "S5801001", null, PARENT_MOBILE, "801001");
		Registering.studentChooses(app, "周小明");
		assertEquals(SN, server.posted("url_registe_registeCheckEDU").get(0).params.get("pat_card"));
		Map<String, String> sent = server.posted("url_registe_registeForElectronicCard").get(0).params;
		assertEquals(CARD_MOBILE, sent.get("student_mobile"));
		assertEquals(PARENT_MOBILE, sent.get("parent1"));
		assertEquals("580101", sent.get("class_code"));

		// the parents' mobiles as the new card's family numbers
		ShadowDialog.getLatestDialog().findViewById(app.current().getResources()
				.getIdentifier("queding", "id", AppRunner.PKG)).performClick();
		assertTrue("family numbers refused: " + app.lastToast(), app.next(5000) instanceof RegisterSuccessActivity);
		assertEquals(SN, server.posted("/registe/modifyFamilyNum").get(0).params.get("card_no"));

		app.press("lijidenglu");
		assertNotNull(app.next(15000)); // the sign-in screen, signing in by itself
		assertNotNull("not signed in: " + app.lastToast(), app.next(20000));
		assertTrue("on " + app.current().getClass().getName(), app.isOn(AppRunner.GUIDE) || app.isOn(AppRunner.MAIN));
		assertEquals("p" + PARENT_MOBILE, server.posted(SchoolServer.LOGIN).get(0).params.get("user_name"));
	}
}
