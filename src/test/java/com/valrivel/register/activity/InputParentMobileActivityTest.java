package com.valrivel.register.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.ListView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.ralnodor.hdketang.standin.WatchAnswers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * Job 76, registering a student's electronic card: the card's mobile, the scanned card (its QR text is the
 * camera's), the parent's mobile with its SMS code and the student's edu card, the area, school and class, the
 * student's name; the new card then takes the parents' mobiles as its family numbers, and the parent signs in
 * with the mobile and its last 6 digits.
 */
@RunWith(RobolectricTestRunner.class)
public class InputParentMobileActivityTest {

	private static final String PARENT_MOBILE = "13688887777";
	private static final String CARD_MOBILE = "13722223333";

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
		app.launch();
		app.next(15000);
		app.settle(1000);
		app.press("register");
		app.next(15000);
		app.press("dianzixushengzhengzhuce");
		assertTrue(app.next(3000) instanceof InputStudentMobileActivity);
		app.type("dianzixueshengzhengmobile", CARD_MOBILE);
		app.press("next");
		assertTrue(app.next(3000) instanceof ScanActivity);
		((ScanActivity) app.current()).startDecode("type=64|data=29004321", new Bundle());
		assertTrue("card not taken: " + app.lastToast(), app.next(15000) instanceof Register1Activity);

		app.type("jiaoyuka", "S5801001");
		app.type("mobile", PARENT_MOBILE);
		app.type("passwrod", "801001");
		app.press("register");
		assertTrue("no code screen: " + app.lastToast(), app.next(5000) instanceof Register2Activity);
		app.type("validcode", WatchAnswers.verifyCode(PARENT_MOBILE));
		app.press("register");
		assertTrue("new card did not open a new registration", app.next(5000) instanceof SelectCityActivity);
		assertEquals("29004321", server.posted("url_registe_registeCheckEDU").get(0).params.get("pat_card"));
		app.settle(1500);
		((ListView) app.view("lv_child")).performItemClick(null, 0, 0);
		app.press("btn_right");
		assertTrue(app.next(15000) instanceof SelectSchoolActivity);
		Registering.pickSchool(app);
		assertTrue(app.isOn(SelectClassActivity.class.getName()));
		app.settle(1500);
		((ListView) app.view("lv_child")).performItemClick(null, 0, 0);
		app.press("btn_right");
		assertTrue("no class taken: " + app.lastToast(), app.next(15000) instanceof InputParentMobileActivity);
		app.type("name", "周小明");
		app.press("next");
		app.settle(1500);
		Map<String, String> sent = server.posted("url_registe_registeForElectronicCard").get(0).params;
		assertEquals(CARD_MOBILE, sent.get("student_mobile"));
		assertEquals(PARENT_MOBILE, sent.get("parent1"));
		assertEquals("580101", sent.get("class_code"));

		// the parents' mobiles as the new card's family numbers
		ShadowDialog.getLatestDialog().findViewById(app.current().getResources()
				.getIdentifier("queding", "id", AppRunner.PKG)).performClick();
		assertTrue("family numbers refused: " + app.lastToast(), app.next(5000) instanceof RegisterSuccessActivity);
		assertEquals("29004321", server.posted("/registe/modifyFamilyNum").get(0).params.get("card_no"));

		app.press("lijidenglu");
		assertNotNull(app.next(15000)); // the sign-in screen, signing in by itself
		assertNotNull("not signed in: " + app.lastToast(), app.next(20000));
		assertTrue("on " + app.current().getClass().getName(), app.isOn(AppRunner.GUIDE) || app.isOn(AppRunner.MAIN));
		assertEquals("p" + PARENT_MOBILE, server.posted(SchoolServer.LOGIN).get(0).params.get("user_name"));
	}
}
