package com.valrivel.register.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.ralnodor.hdketang.standin.WatchAnswers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Registering as a teacher and signing in: the mobile goes 3DES-encrypted for the SMS code,
 * the edu card is checked with that code (a new card opens a new registration), the teacher picks the area, stage,
 * school and subjects, and the success screen orders the edu card and signs the new account in
 * with the mobile and its last 6 digits; a wrong code is refused with the server's message.
 */
@RunWith(RobolectricTestRunner.class)
public class Register1ActivityTest {

	private static final String MOBILE = "13655556666";

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void wrongCodeIsRefusedWithTheServersMessage() throws Exception {
		AppRunner.server();
		app = new AppRunner(false);
		Registering.open(app, "teacherzhuce");
		app.type("jiaoyuka", "T5801002");
		app.type("name", "钱老师");
		app.type("mobile", "13655550000");
		app.type("passwrod", "801002");
		app.press("register");
		assertTrue(app.next(5000) instanceof Register2Activity);
		String code = WatchAnswers.verifyCode("13655550000");
		app.type("validcode", code.equals("000000") ? "111111" : "000000");
		app.press("register");
		assertEquals(null, app.next(2000));
		assertEquals("验证码错误", app.lastToast());
	}

	@Test
	public void newTeacherRegistersAndSignsIn() throws Exception {
		SchoolServer server = AppRunner.server();
		app = new AppRunner(false);
		Registering.open(app, "teacherzhuce");
		assertTrue(app.current() instanceof Register1Activity);
		Registering.enterCardAndCode(app, "T5801001", "孙老师", MOBILE, "801001");
		Registering.teacherChooses(app);
		assertEquals(MOBILE, server.posted("url_registe_teacherRegisteForEDUCard").get(0).params.get("mobile"));

		app.press("lijidenglu");
		assertNotNull(app.next(15000)); // the sign-in screen, signing in by itself
		assertNotNull("not signed in: " + app.lastToast(), app.next(20000));
		assertEquals("T5801001", server.posted("url_registe_orderEDU").get(0).params.get("eduCardUsername"));
		assertTrue("on " + app.current().getClass().getName(), app.isOn(AppRunner.GUIDE) || app.isOn(AppRunner.MAIN));
		assertEquals("t" + MOBILE, server.posted(SchoolServer.LOGIN).get(0).params.get("user_name"));
	}
}
