package com.valrivel.register.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.valrivel.lbs.datafactory.bean.LocInfoBean;
import com.valrivel.lbs.ui.activity.AGDLbsActivity;
import com.valrivel.lbs.ui.activity.LbsCards;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Replacing a watch (card type 5, actionType 1): the screen asks for the watch's number in the watch's wording
 * and takes only an 11-digit number before it sends the SMS to the watch; a failed send and a retry open one scan
 * screen; a refused number, a school card and a replacement the server refuses leave no 正在验证… dialog, and the
 * scanner goes on after each; the new watch's QR code is scanned, replaces the old watch on the server with
 * no 正在验证… left, and the map shows the new one, after a new sign-in too.
 */
@RunWith(RobolectricTestRunner.class)
public class InputStudentMobileActivityTest {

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
	public void replacesTheWatchWithAScannedOne() throws Exception {
		app.signedInOnMain("p_chen", "654321");
		openWatchNumber();
		assertEquals(app.string("registerhuoquerweimatip"), ((TextView) app.view("title")).getText().toString());
		app.type("dianzixueshengzhengmobile", "1370000000");
		app.press("next");
		assertEquals(app.string("registermobilenot11lenghttip"), app.lastToast());

		Registering.toScan(app, "13700000000", true); // the SMS to the watch: failed, then sent
		Registering.showRefusedQr(app); // not a card: refused, and the scanner goes on
		Registering.showQr(app, "29000099"); // a school card is no watch: refused in the app, and the scanner goes on
		app.settle(1000);
		assertEquals(app.string("errinfo_change_card"), app.lastToast());
		Registering.assertNoProgress("after a card of the other kind");
		// meanwhile 陈红's own phone changes the watch, so the server refuses the number the screen was opened with
		changeWatch("860000000003002", "860000000007777");
		Registering.showQr(app, "860000000009998");
		assertNotNull("the scanner stopped after a card of the other kind", Registering.changeAsked(app, 2));
		app.settle(500);
		assertEquals("原卡号不符", app.lastToast());
		Registering.assertNoProgress("over the scanner after a refused replacement");

		// 陈红's phone puts the old watch back, and the scanner, going on, takes the new watch's QR code
		changeWatch("860000000007777", "860000000003002");
		Registering.showQr(app, "860000000009998");
		SchoolServer.Posted change = Registering.changeAsked(app, 4);
		assertNotNull("the scanner stopped after a refused replacement", change);
		assertEquals("860000000003002", change.params.get("oldCardCode"));
		app.settle(500);
		assertEquals("换卡成功", app.lastToast());
		Registering.assertNoProgress("after 换卡成功");
		assertTrue(Registering.openNewMap(app) instanceof AGDLbsActivity);
		assertEquals("860000000009998", app.awaitPosted("/lbs/pqv1/location/current", 15000).params.get("cardId"));
		app.settle(1000);
		LocInfoBean shown = ReflectionHelpers.getField(app.current(), "currentLocation");
		assertNotNull("the new watch not on the map: " + app.lastToast(), shown);

		// a new sign-in takes the card from the school's record: 我 → 学生卡管理 → 学生考勤 shows the new watch
		app.logout();
		app.signedInOnMain("p_chen", "654321");
		assertTrue(LbsCards.reach(app) instanceof AGDLbsActivity);
		List<SchoolServer.Posted> asked = AppRunner.server().posted("/lbs/pqv1/location/current");
		assertEquals("860000000009998", asked.get(asked.size() - 1).params.get("cardId"));
		shown = ReflectionHelpers.getField(app.current(), "currentLocation");
		assertNotNull("the new watch not on the map after a new sign-in: " + app.lastToast(), shown);
	}

	/** 我 → 学生卡管理 → 更换绑定手机号: the watch's number screen. */
	private void openWatchNumber() throws Exception {
		app.start(app.intentFor(".activity.SettingActivity"));
		app.press("stucard_layout");
		app.next(15000);
		app.settle(1000);
		app.press("set_cardnum_layout");
		assertTrue(app.next(15000) instanceof InputStudentMobileActivity);
	}

	/** 陈红's own phone (p_chen, user 3002) replaces s_chenhong's watch. */
	private static void changeWatch(String oldCard, String card) throws Exception {
		AppRunner.postForm(AppRunner.server().urlOf(Registering.CHANGE), "student_account=S580101002&replaceType=card"
				+ "&oldCardCode=" + oldCard + "&cardCode=" + card + "&user_id=3002");
	}
}
