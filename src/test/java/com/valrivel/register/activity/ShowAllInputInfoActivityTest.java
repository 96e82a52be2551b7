package com.valrivel.register.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * A teacher's edu card registered before: checked again with a new code, the card is found with its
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

	@Test
	public void registeredCardIsActivatedAndSignsIn() throws Exception {
		SchoolServer server = AppRunner.server();
		app = new AppRunner(false);
		Registering.open(app, "teacherzhuce");
		// the card's first registration (see Register1ActivityTest)
		Registering.enterCardAndCode(app, "T5801003", "李老师", MOBILE, "801003");
		Registering.teacherChooses(app);

		Registering.open(app, "teacherzhuce"); // the app opened again
		Registering.enterCardAndCode(app, "T5801003", "李老师", MOBILE, "801003");
		assertTrue("card not found as registered", app.next(5000) instanceof ShowAllInputInfoActivity);
		assertEquals(app.string("complete"), ((Button) app.view("btn_right")).getText().toString());
		app.press("btn_right");
		assertNotNull(app.next(15000)); // the sign-in screen, signing in by itself
		assertNotNull("not signed in: " + app.lastToast(), app.next(20000));
		assertEquals("T5801003", server.posted("url_registe_orderEDU").get(0).params.get("eduCardUsername"));
		assertTrue("on " + app.current().getClass().getName(), app.isOn(AppRunner.GUIDE) || app.isOn(AppRunner.MAIN));
	}

	@Test
	public void codeSubmittedAgainKeepsTheSubjects() throws Exception {
		AppRunner.server();
		app = new AppRunner(false);
		Registering.open(app, "teacherzhuce");
		Registering.enterCardAndCode(app, "T5801004", "周老师", "13655557778", "801004");
		Registering.teacherChooses(app); // 语文
		Registering.open(app, "teacherzhuce");
		Registering.enterCardAndCode(app, "T5801004", "周老师", "13655557778", "801004");
		Activity codeScreen = app.current();
		for (int i = 0; i < 2; i++) { // back on the code screen, 完成注册 again
			assertTrue(app.next(5000) instanceof ShowAllInputInfoActivity);
			ListAdapter rows = ((ListView) app.view("gridViewMember")).getAdapter();
			assertEquals("[科目:, 语文]", Arrays.toString((String[]) rows.getItem(rows.getCount() - 1)));
			codeScreen.findViewById(R.id.register).performClick();
		}
	}
}
