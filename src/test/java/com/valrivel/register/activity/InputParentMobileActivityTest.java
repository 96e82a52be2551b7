package com.valrivel.register.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.ralnodor.hdketang.standin.WatchAnswers;
import com.ralnodor.hdketang.util.PrefUtil;
import com.valrivel.register.cache.AccountInfoCache;
import com.valrivel.register.cache.SnCache;
import com.valrivel.register.entity.AcountInfo2;
import com.valrivel.register.entity.GradeInfo;
import com.valrivel.register.entity.SNInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * Job 76, registering a student's electronic card: after the card's scan (ScanActivity, camera) the parent's
 * mobile gets a code, the student's edu card opens a new registration, the card is registered in the picked
 * class with the student and the parents' mobiles, and the parent signs in with the mobile and its last 6
 * digits.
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

		// the card's mobile and the scan of its QR code (camera) are cached as these screens do
		SNInfo sn = new SNInfo();
		sn.setSn("SN58010077");
		sn.setCard_id("29000077");
		sn.setCardType("1");
		SnCache.getInstance().saveSnInfo(app.current(), sn);
		AcountInfo2 info = AccountInfoCache.getInstance().getAccountInfo(app.current());
		info.setDianzixueshengzhengmobile(CARD_MOBILE);
		AccountInfoCache.getInstance().saveAccountInfo(app.current(), info);
		app.start(app.intentFor(Register1Activity.class.getName()));
		app.type("jiaoyuka", "S5801001");
		app.type("mobile", PARENT_MOBILE);
		app.type("passwrod", "801001");
		app.press("register");
		assertTrue("no code screen: " + app.lastToast(), app.next(5000) instanceof Register2Activity);
		app.type("validcode", WatchAnswers.verifyCode(PARENT_MOBILE));
		app.press("register");
		assertTrue("new card did not open a new registration", app.next(5000) instanceof SelectCityActivity);
		assertEquals("SN58010077", server.posted("url_registe_registeCheckEDU").get(0).params.get("pat_card"));

		// the city, school and class pages (account part) save the class as SelectClassActivity does
		GradeInfo.ClassInfo clazz = new GradeInfo.ClassInfo();
		clazz.schoolId = "5801";
		clazz.classId = "580101";
		clazz.classCode = "580101";
		clazz.gradeCode = "1";
		PrefUtil.putObject(app.current(), "regist_class", clazz);
		app.start(app.intentFor(InputParentMobileActivity.class.getName()));
		app.type("name", "周小明");
		app.press("next");
		assertTrue("not registered: " + app.lastToast(), app.next(5000) instanceof RegisterSuccessActivity);
		Map<String, String> sent = server.posted("url_registe_registeForElectronicCard").get(0).params;
		assertEquals(CARD_MOBILE, sent.get("student_mobile"));
		assertEquals(PARENT_MOBILE, sent.get("parent1"));
		assertEquals("580101", sent.get("class_code"));

		app.press("lijidenglu");
		assertNotNull(app.next(15000)); // the sign-in screen, signing in by itself
		assertNotNull("not signed in: " + app.lastToast(), app.next(20000));
		assertTrue("on " + app.current().getClass().getName(), app.isOn(AppRunner.GUIDE) || app.isOn(AppRunner.MAIN));
		assertEquals("p" + PARENT_MOBILE, server.posted(SchoolServer.LOGIN).get(0).params.get("user_name"));
	}
}
