package com.valrivel.register.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An e-card registration whose edu card was registered before (with another card): the page lists the
 * student accounts already bound to the registering mobile (the sso lookup), with their names.
 */
@RunWith(RobolectricTestRunner.class)
public class SuccessActUserActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void listsTheStudentsBoundToTheMobile() throws Exception {
		AppRunner.server();
		app = new AppRunner(false);
		// the student's edu card registered with a first card (see InputParentMobileActivityTest)
		Registering.open(app, "dianzixushengzhengzhuce");
		Registering.scanCard(app, "13722224444", "29004322");
		Registering.enterCardAndCode(app, "S5801002", null, "13688886666", "801002");
		Registering.studentChooses(app, "吴小华");
		// the app opened again: a second card with the same edu card
		Registering.open(app, "dianzixushengzhengzhuce");
		Registering.scanCard(app, "13722224444", "29004323");
		Registering.enterCardAndCode(app, "S5801002", null, "13688886666", "801002");
		assertTrue(app.next(5000) instanceof SuccessActUserActivity);
		app.settle(1500);
		ListView list = (ListView) app.view("list_view");
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("s13722224444  吴小华", ((TextView) row).getText().toString());
	}
}
