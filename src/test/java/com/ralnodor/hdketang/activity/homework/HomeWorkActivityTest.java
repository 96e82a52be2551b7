package com.ralnodor.hdketang.activity.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.util.List;

/**
 * A parent reads and signs a teacher's homework: the school's platform sends t_wang's homework (type 7,
 * url_send_for_unxin) to 李明; the server pushes p_li's phone, which pulls and stores it; MainActivity routes the
 * message to HomeWorkActivity, whose opening sends the read receipt; confirming "my child has finished it" sends
 * the sign receipt and keeps the sign locally.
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
		// nothing in the app sends type 7: the teacher's platform posts it as the app posts its messages
		String text = "{\"subject\":\"作业\",\"content\":\"背诵课文第一段\",\"url\":[]}";
		AppRunner.postForm(server.urlOf("url_send_for_unxin"), "sender_id=1001&school_id=5801&receiver_user_ids=3001"
				+ "&receiver_group_ids=&receiver_type=1&message_type=7&text=" + URLEncoder.encode(text, "UTF-8"));
		app.awaitPushed(() -> !new MessageDao().queryMessagesByType(7, 0, 10).isEmpty());
		Message m = new MessageDao().queryMessagesByType(7, 0, 10).get(0);

		// a tap on the homework's notice: MainActivity routes the message to HomeWorkActivity
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.current(),
				app.intentFor(AppRunner.MAIN).putExtra("message", m));
		assertTrue(app.next(3000) != null && app.isOn(AppRunner.PKG + ".activity.homework.HomeWorkActivity"));
		app.settle(1500);
		assertEquals(m.message_id, server.posted("url_post_static").get(0).params.get("message_id"));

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

		List<SchoolServer.Posted> receipts = server.posted("url_post_static");
		assertEquals("1", receipts.get(receipts.size() - 1).params.get("is_sign"));
		assertEquals("2001", receipts.get(receipts.size() - 1).params.get("reciver_id"));
		assertEquals(Integer.valueOf(1), new MessageDao().queryMessagesByType(7, 0, 10).get(0).is_sign);
	}
}
