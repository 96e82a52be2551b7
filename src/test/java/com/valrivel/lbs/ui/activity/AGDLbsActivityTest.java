package com.valrivel.lbs.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.valrivel.lbs.datafactory.bean.LocInfoBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The child's location on a watch (card type 5): the map asks where the child's card is now
 * (/lbs/pqv1/location/current) for the signed-in parent's stored card and shows that place. p_chen's child has no
 * card number in the school's record, so the server finds the card by the parent.
 */
@RunWith(RobolectricTestRunner.class)
public class AGDLbsActivityTest {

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
	public void showsWhereTheChildIs() throws Exception {
		app.signedInOnMain("p_chen", "654321");
		assertTrue(LbsCards.reach(app) instanceof AGDLbsActivity);
		SchoolServer.Posted where = app.awaitPosted("/lbs/pqv1/location/current", 15000);
		assertNotNull("location not asked", where);
		assertEquals("2002", where.params.get("userId"));
		LocInfoBean shown = ReflectionHelpers.getField(app.current(), "currentLocation");
		assertNotNull("no location shown: " + app.lastToast(), shown);
		assertTrue(shown.getLat() > 39 && shown.getLon() > 116);
		assertTrue(((TextView) app.view("title")).getText().toString().contains("陈红"));
	}
}
