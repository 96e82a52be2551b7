package com.valrivel.register.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 56 for a watch (card type 5, actionType 1): the screen asks for the watch's number in the watch's wording
 * and takes only an 11-digit number before it sends the SMS to the watch (the SMS itself needs a phone:
 * Robolectric has no SMS service for SmsManager.divideMessage).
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
	public void asksTheWatchNumberOfElevenDigits() throws Exception {
		app.signedInOnMain("p_chen", "654321");
		app.start(app.intentFor(".activity.SettingActivity")); // 我 → 学生卡管理 → 更换绑定手机号
		app.press("stucard_layout");
		app.next(15000);
		app.settle(1000);
		app.press("set_cardnum_layout");
		assertTrue(app.next(15000) instanceof InputStudentMobileActivity);
		assertEquals(app.string("registerhuoquerweimatip"), ((TextView) app.view("title")).getText().toString());
		app.type("dianzixueshengzhengmobile", "1370000000");
		app.press("next");
		assertEquals(app.string("registermobilenot11lenghttip"), app.lastToast());
	}
}
