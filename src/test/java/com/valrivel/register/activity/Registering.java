package com.valrivel.register.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.WatchAnswers;
import com.valrivel.register.entity.School;

/** Steps of the registration screens that both registrations press through. */
final class Registering {

	private Registering() {
	}

	/** From the launcher's sign-in screen: 注册, then the registration kind (a view of ChoseBusinessActivity). */
	static void open(AppRunner app, String kind) throws Exception {
		app.launch();
		app.next(15000);
		app.settle(1000);
		app.press("register");
		assertNotNull(app.next(15000));
		app.press(kind);
		assertNotNull(app.next(15000));
	}

	/** On Register1Activity: the edu card, its password and the mobile (and a teacher's name), then the mobile's SMS code. */
	static void enterCardAndCode(AppRunner app, String card, String name, String mobile, String password) throws Exception {
		app.type("jiaoyuka", card);
		if (name != null) {
			app.type("name", name);
		}
		app.type("mobile", mobile);
		app.type("passwrod", password);
		app.press("register");
		assertTrue("no code screen: " + app.lastToast(), app.next(5000) instanceof Register2Activity);
		assertNotNull("the server did not read the encrypted mobile", WatchAnswers.verifyCode(mobile));
		app.type("validcode", WatchAnswers.verifyCode(mobile));
		app.press("register");
	}

	/** A teacher's new registration after the code: the area, 小学, the seed's school and a subject. */
	static void teacherChooses(AppRunner app) throws Exception {
		assertTrue("new card did not open a new registration", app.next(5000) instanceof SelectCityActivity);
		app.settle(1500);
		((ListView) app.view("lv_child")).performItemClick(null, 0, 0);
		app.press("btn_right");
		assertTrue("no stage choice: " + app.lastToast(), app.next(15000) instanceof ChoseStageActivity);
		((android.widget.GridView) app.view("gridViewMember")).performItemClick(null, 0, 0); // 小学
		app.press("btn_right");
		assertTrue(app.next(15000) instanceof SelectSchoolActivity);
		pickSchool(app);
		assertTrue(app.isOn(ChoseSubjectActivity.class.getName()));
		((android.widget.GridView) app.view("gridViewMember")).performItemClick(null, 0, 0);
		app.press("btn_right");
		assertTrue("not registered: " + app.lastToast(), app.next(5000) instanceof RegisterSuccessActivity);
	}

	/** On InputStudentMobileActivity: the card's mobile, then the scan, whose decoded QR text (the camera's) is the SN. */
	static void scanCard(AppRunner app, String cardMobile, String sn) throws Exception {
		app.type("dianzixueshengzhengmobile", cardMobile);
		app.press("next");
		assertTrue(app.next(3000) instanceof ScanActivity);
		((ScanActivity) app.current()).startDecode("type=64|data=" + sn, new android.os.Bundle());
		assertTrue("card not taken: " + app.lastToast(), app.next(15000) instanceof Register1Activity);
	}

	/** A student's new registration after the code: the area, the seed's school, its first class, the name. */
	static void studentChooses(AppRunner app, String name) throws Exception {
		assertTrue("new card did not open a new registration", app.next(5000) instanceof SelectCityActivity);
		app.settle(1500);
		((ListView) app.view("lv_child")).performItemClick(null, 0, 0);
		app.press("btn_right");
		assertTrue(app.next(15000) instanceof SelectSchoolActivity);
		pickSchool(app);
		assertTrue(app.isOn(SelectClassActivity.class.getName()));
		app.settle(1500);
		((ListView) app.view("lv_child")).performItemClick(null, 0, 0);
		app.press("btn_right");
		assertTrue("no class taken: " + app.lastToast(), app.next(15000) instanceof InputParentMobileActivity);
		app.type("name", name);
		app.press("next");
		app.settle(1500);
	}

	/** On SelectSchoolActivity: taps the seed's school on the first stage's page and presses 下一步. */
	static void pickSchool(AppRunner app) throws Exception {
		app.settle(2000);
		ListView schools = listOf(app.current().getWindow().getDecorView(), School.class);
		assertNotNull("no school listed", schools);
		schools.performItemClick(null, 0, 0);
		app.press("btn_right");
		assertNotNull("no screen after the school: " + app.lastToast(), app.next(15000));
	}

	/** The shown list whose items are of the given type. */
	static ListView listOf(View v, Class<?> itemType) {
		if (v instanceof ListView && v.isShown()) {
			ListView l = (ListView) v;
			if (l.getAdapter() != null && l.getAdapter().getCount() > 0 && itemType.isInstance(l.getAdapter().getItem(0))) {
				return l;
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView found = listOf(((ViewGroup) v).getChildAt(i), itemType);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
