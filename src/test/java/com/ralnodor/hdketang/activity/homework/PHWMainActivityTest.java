package com.ralnodor.hdketang.activity.homework;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import android.support.v4.view.ViewPager;

import com.ralnodor.hdketang.AppRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The parent's homework tabs: offline homework that a teacher sent to the child on the teacher's phone
 * reaches the parent's phone (server, push, the app's pull) and shows in the offline-homework tab.
 */
@RunWith(RobolectricTestRunner.class)
public class PHWMainActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void homeworkSentToTheChildShowsInTheParentsTab() throws Exception {
		app = new AppRunner(false);
		app.signedInOnMain("t_zhao", "123456");
		HWSendActivityTest.sendHomework(app, "背诵课文第一段", "李明", "陈红");

		app.freshPhone();
		app.signedInOnMain("p_li", "123456");
		// the server's push (notify 109) shows as the app's notification
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		app.awaitPushed(() -> {
			for (Notification n : shadowOf(notifications).getAllNotifications()) {
				if ("您有一条新的离线作业消息".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
					return true;
				}
			}
			return false;
		});
		app.start(app.intentFor(".activity.homework.PHWMainActivity"));
		app.settle(1500);
		((ViewPager) app.view("vp_hw_content")).setCurrentItem(2, false);
		String tab = HWSendActivityTest.awaitScreen(app, "背诵课文第一段");
		assertTrue(tab, tab.contains("背诵课文第一段"));
	}
}
