/*
 * Walks the student card screen end to end with a fresh AppRunner per test, closed after each. The
 * first test signs in, opens the card screen from settings and waits for its card-info and
 * study-mode requests before reading the labels. It then picks a row in the state dialog, checks
 * the parameters of the replace request, waits for the screen to ask for the mode again, and
 * checks both the label and the stored preference. The second test holds back the server's
 * student-detail answer with a latch, so the card screen opens before the details arrive. It then
 * checks the toast shown when changing the phone number.
 */
package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The student card's type and the child's study mode, changed through the state dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class StuCardManagerActivityTest {

	/**
	 * Used both to wait for the first request and to count posts in the re-ask loop below, so both
	 * see the same path.
	 */
	private static final String STUDENT_INFO = "/user/getStudentInfo";
	private static final String REPLACE_STUDENT_INFO = "/user/replaceStudentInfo";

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
	public void showsCardAndChangesStudyMode() throws Exception {
		SchoolServer server = AppRunner.server();
		app.signedInOnMain(AppRunner.SEED_ACCOUNT, AppRunner.SEED_PASSWORD);
		app.start(app.intentFor(".activity.SettingActivity")); // 我
		app.press("stucard_layout");
		// The card screen must have started before the requests it sends are awaited.
		assertNotNull(app.next(15000));
		assertNotNull("card info not asked", app.awaitPosted("/user/getCardInfo", 15000));
		assertNotNull("study mode not asked", app.awaitPosted(STUDENT_INFO, 15000));
		assertEquals("智能电子学生证", text("tv_cardtype"));
		assertEquals("走读", text("tv_stustate"));

		app.press("set_stustate_layout");
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView items = find(dialog.getWindow().getDecorView(), ListView.class);
		// Row position 1; the assertions below show it is sent as live_in_school "1".
		items.performItemClick(null, 1, 1);
		SchoolServer.Posted change = app.awaitPosted(REPLACE_STUDENT_INFO, 15000);
		assertNotNull("study mode not sent", change);
		assertEquals("1", change.params.get("live_in_school"));
		assertEquals("S580101001", change.params.get("student_id"));
		// the screen asks again and shows the server's mode
		long end = System.currentTimeMillis() + 5000;
		// The first STUDENT_INFO post came when the screen opened, so a count of 2 means it asked
		// again after the change; after five seconds the loop gives up and the label assertion
		// reports the failure.
		while (server.posted(STUDENT_INFO).size() < 2 && System.currentTimeMillis() < end) {
			app.settle(50);
		}
		// Gives the second answer time to reach the label before it is read.
		app.settle(300);
		assertEquals("住校", text("tv_stustate"));
		// The mode is also kept in preferences under student_live_school; the default -1 makes a
		// missing key fail against 1.
		assertEquals(1, AppRunner.callStatic("com.ralnodor.hdketang.util.PrefUtil", "getInt",
				new Class<?>[] { android.content.Context.class, String.class, int.class }, app.current(),
				"student_live_school", -1));
	}

	/**
	 * A slow network: the student's details, asked at the sign-in, come only after the card screen opened, so it
	 * has no card info; 更换绑定手机号 then says the card info failed.
	 */
	@Test
	public void changeMobileWithoutCardInfoSaysCardInfoFailed() throws Exception {
		SchoolServer server = AppRunner.server();
		// Kept so the slow answer can delegate to it and the finally block can put it back.
		SchoolServer.Answer detail = server.answerOf(SchoolServer.STUDENT_DETAIL);
		CountDownLatch slow = new CountDownLatch(1);
		// The server's reply to the details request blocks until the latch opens or 20 seconds
		// pass, so the request sent at sign-in is still pending when the card screen starts.
		server.answer(SchoolServer.STUDENT_DETAIL, p -> {
			slow.await(20, TimeUnit.SECONDS);
			return detail.answer(p);
		});
		try {
			app.signedInOnMain(AppRunner.SEED_ACCOUNT, AppRunner.SEED_PASSWORD);
			app.start(app.intentFor(".activity.SettingActivity")); // 我
			app.press("stucard_layout");
			assertNotNull(app.next(15000));
			// Released only after the card screen has started, so the details arrive too late for
			// it.
			slow.countDown();
			app.awaitQuiet();
			app.press("set_cardnum_layout");
			assertEquals(app.string("scm_errorinfo_card"), app.lastToast());
		} finally {
			// A second countDown on an open latch does nothing; it ends a blocked answer when an
			// assertion above throws first.
			slow.countDown();
			server.answer(SchoolServer.STUDENT_DETAIL, detail);
		}
	}

	private String text(String id) {
		return ((TextView) app.view(id)).getText().toString();
	}

	/**
	 * Depth-first search that checks the root itself first and returns the first match in
	 * pre-order, or null when the tree has none.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
