package com.ralnodor.hdketang.activity.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.database.AppDatabase;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 41, a parent reads and signs a teacher's homework: opening the teacher's homework sends the read
 * receipt; confirming "my child has finished it" sends the sign receipt and keeps the sign locally.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeWorkActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void parentReadsAndSignsTheHomework() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("p_li", "123456");
		// the teacher's homework as the push has delivered it
		Message m = new Message();
		m.message_id = "660001";
		m.message_type = 7;
		m.sender_id = "1001";
		m.receiver_id = "2001";
		m.content = "{\"content\":\"背诵课文第一段\",\"url\":[]}";
		m.created_at = "2024-09-02 08:00:00";
		m.is_come = 1;
		m.is_read = 0;
		m.is_sign = 0;
		AppDatabase.getInstance(RuntimeEnvironment.getApplication()).insertOrUpdate(Message.class, m);

		app.start(app.intentFor(".activity.homework.HomeWorkActivity").putExtra("message_type", 7)
				.putExtra("sender_id", "1001"));
		app.settle(1500);
		assertEquals("660001", server.posted("url_post_static").get(0).params.get("message_id"));

		ListView list = ((PullToRefreshListView) app.view("msg_list")).getRefreshableView();
		View sign = null;
		for (int i = 0; i < list.getChildCount() && sign == null; i++) {
			sign = list.getChildAt(i).findViewById(R.id.tv_signed_action);
		}
		assertNotNull("the homework is not listed", sign);
		sign.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		app.settle(1500);

		SchoolServer.Posted signed = server.posted("url_post_static").get(server.posted("url_post_static").size() - 1);
		assertEquals("1", signed.params.get("is_sign"));
		assertEquals("2001", signed.params.get("reciver_id"));
		boolean kept = false;
		for (Message stored : new MessageDao().queryMessagesByType(7, 0, 10)) {
			kept |= "660001".equals(stored.message_id) && stored.is_sign != null && stored.is_sign == 1;
		}
		assertTrue("sign not kept locally", kept);
	}
}
