package com.valrivel.register.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.GridView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.ralnodor.hdketang.standin.WatchAnswers;
import com.valrivel.register.cache.SchoolCache;
import com.valrivel.register.entity.School;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 75, a teacher's edu card registered before: checked again with a new code, the card is found with its
 * teacher record (no new registration), the confirmation page activates it by ordering the edu card, and the
 * account signs in with the mobile and its last 6 digits.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowAllInputInfoActivityTest {

	private static final String MOBILE = "13655557777";

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	private void enterCardAndCode() throws Exception {
		app.start(app.intentFor(Register1Activity.class.getName()));
		app.type("jiaoyuka", "T5801003");
		app.type("name", "李老师");
		app.type("mobile", MOBILE);
		app.type("passwrod", "801003");
		app.press("register");
		assertTrue("no code screen: " + app.lastToast(), app.next(5000) instanceof Register2Activity);
		app.type("validcode", WatchAnswers.verifyCode(MOBILE));
		app.press("register");
	}

	@Test
	public void registeredCardIsActivatedAndSignsIn() throws Exception {
		SchoolServer server = AppRunner.server();
		app = new AppRunner(false);
		app.launch();
		app.next(15000);
		app.settle(1000);
		app.press("register");
		app.next(15000);
		app.press("teacherzhuce");
		app.next(15000);
		// the card's first registration (see Register1ActivityTest)
		enterCardAndCode();
		assertTrue(app.next(5000) instanceof SelectCityActivity);
		School school = new School();
		school.schoolId = "5801";
		school.schoolName = "示范实验小学";
		SchoolCache.getInstance().saveSchool(app.current(), school);
		app.start(app.intentFor(ChoseSubjectActivity.class.getName()));
		((GridView) app.view("gridViewMember")).performItemClick(null, 1, 1);
		app.press("btn_right");
		assertTrue(app.next(5000) instanceof RegisterSuccessActivity);

		enterCardAndCode();
		assertTrue("card not found as registered", app.next(5000) instanceof ShowAllInputInfoActivity);
		assertEquals(app.string("complete"), ((Button) app.view("btn_right")).getText().toString());
		app.press("btn_right");
		assertNotNull(app.next(15000)); // the sign-in screen, signing in by itself
		assertNotNull("not signed in: " + app.lastToast(), app.next(20000));
		assertEquals("T5801003", server.posted("url_registe_orderEDU").get(0).params.get("eduCardUsername"));
		assertTrue("on " + app.current().getClass().getName(), app.isOn(AppRunner.GUIDE) || app.isOn(AppRunner.MAIN));
	}
}
