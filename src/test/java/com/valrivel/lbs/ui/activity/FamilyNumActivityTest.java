package com.valrivel.lbs.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The card's family numbers: the list shows the card's numbers (the parent's mobile first), an edited
 * slot goes to the server as that slot's new and former number, and the list loaded again shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyNumActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void editedNumberIsSentAndShownAgain() throws Exception {
		SchoolServer server = AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("p_li", "123456");
		LbsCards.open(app, FamilyNumActivity.class, LbsCards.liMingCard());
		app.settle(1500);
		assertEquals("13900000001", ((TextView) app.view("dianhua1")).getText().toString());

		app.press("dianhua2_rl");
		assertNotNull(app.next(15000));
		app.type("mobile", "13911112222");
		app.press("btn_right");
		app.settle(1500);
		assertEquals("13911112222", LbsCards.last(server, "/registe/changeParentMobile").get("parent2ContactNumber"));
		assertEquals("修改成功", app.lastToast());
		assertTrue(app.current().isFinishing());

		LbsCards.open(app, FamilyNumActivity.class, LbsCards.liMingCard());
		app.settle(1500);
		assertEquals("13911112222", ((TextView) app.view("dianhua2")).getText().toString());
	}

	@Test
	public void numbersTheServerHoldsShowOnAFreshPhone() throws Exception {
		app = new AppRunner(false);
		app.signedInOnMain("p_li", "123456");
		LbsCards.open(app, FamilyNumActivity.class, LbsCards.liMingCard());
		app.settle(1500);
		app.press("dianhua2_rl");
		assertNotNull(app.next(15000));
		app.type("mobile", "13911113333");
		app.press("btn_right");
		app.settle(1500);
		assertEquals("修改成功", app.lastToast());

		// another phone holds no number of its own: both come from the card's record
		app.freshPhone();
		app.signedInOnMain("p_li", "123456");
		LbsCards.open(app, FamilyNumActivity.class, LbsCards.liMingCard());
		app.settle(1500);
		assertEquals("13900000001", ((TextView) app.view("dianhua1")).getText().toString());
		assertEquals("13911113333", ((TextView) app.view("dianhua2")).getText().toString());
	}
}
