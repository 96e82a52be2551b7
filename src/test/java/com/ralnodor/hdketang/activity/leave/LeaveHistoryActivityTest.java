package com.ralnodor.hdketang.activity.leave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.ChatDetailActivityTest;
import com.ralnodor.hdketang.database.MessageThemeDao;
import com.ralnodor.hdketang.database.ThemeCommentDao;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.ralnodor.hdketang.widget.comment.CommentExpandableListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Leave: a parent asks for leave from the 作业 tab's 请假 list (LeavePublishActivity, its time
 * pickers; a message of type 8 to the child's class teacher through url_send_for_unxin). The teacher's decision
 * makes the server push the leave's sender and receivers a 506, on which their apps sync its status
 * (LeaveStatusTask, url_push_queryReplyStatus): the parent may then end the leave (销假), the teacher's
 * approval closes, a refusal (拒绝) shows 驳回; the teacher's comment makes it push the parent a 501, on which the app pulls the comments. On another phone the teacher gets the leave at sign-in, approves it and answers it;
 * on the parent's phone, after her logout, the teacher refuses one, which she sees when she signs in again.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveHistoryActivityTest {

	private static final String REASON = "孩子发烧，请假一天";
	private static final String ANSWER = "好的，注意休息";
	private static final String LEAVE = AppRunner.PKG + ".activity.leave.LeaveHistoryActivity";

	private AppRunner app;
	private SchoolServer server;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	/** The parent: the leave goes to the class teacher with its times; its approval and comment come back. */
	@Test
	public void parentRequestsLeaveAndSeesItApproved() throws Exception {
		server = AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("p_li", "123456");
		app.pushWhenLoggedIn("p_li", ChatDetailActivityTest.PING);
		String teacher = requestLeave();

		List<SchoolServer.Posted> sent = server.posted("url_send_for_unxin");
		assertEquals(1, sent.size());
		assertEquals("8", sent.get(0).params.get("message_type"));
		assertEquals("1001", sent.get(0).params.get("receiver_user_ids"));
		String text = sent.get(0).params.get("text");
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertTrue(text, text.contains(REASON) && text.contains(today + "08") && text.contains(today + "17"));
		assertEquals(app.string("leave_send_ok") + teacher, app.lastToast());
		openLeaves("请假");
		assertTrue("leave not listed", app.screenText().contains(REASON));
		assertFalse("销假 before approval", app.view("btn_reply").isEnabled());

		// the teacher approves from the teacher's phone; the server pushes the parent's phone
		String leaveId = ((MessageTheme) leaves().getExpandableListAdapter().getGroup(0)).id;
		AppRunner.postForm(server.urlOf("/homework/comment"), "message_id=" + leaveId + "&type=1&user_id=1001");
		assertNotNull("status not synced", app.awaitPosted("url_push_queryReplyStatus", 10000));
		openLeaves("请假");
		assertTrue("销假 not offered", app.view("btn_reply").isEnabled());

		// the teacher's comment, posted as the teacher's phone posts it, is pushed to the parent's leave list
		AppRunner.postForm(server.urlOf("/homework/comment"), "message_id=" + leaveId + "&type=2&user_id=1001&content="
				+ URLEncoder.encode("{\"content\":\"" + ANSWER + "\",\"url\":[]}", "UTF-8"));
		app.awaitPushed(() -> !new ThemeCommentDao().queryByTheme(leaveId).isEmpty());
		openLeaves("请假");
		assertEquals("王老师:" + ANSWER, firstComment());
	}

	/** The teacher, on another phone: the parent's leave arrives, the approval closes it, the answer shows. */
	@Test
	public void teacherApprovesAndAnswersTheParentsLeave() throws Exception {
		server = AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("p_li", "123456");
		requestLeave();

		app.freshPhone();
		app.signedInOnMain("t_wang", "123456");
		app.pushWhenLoggedIn("t_wang", ChatDetailActivityTest.PING);
		app.start(app.intentFor(".activity.homework.HWListOfTeacherActivity"));
		app.press("header_business_qingjia");
		assertNotNull(app.next(5000));
		app.settle(500);
		assertTrue("leave not listed", app.screenText().contains(REASON));
		assertTrue(app.view("btn_accept").isEnabled());
		app.press("btn_accept");
		assertNotNull("status not synced", app.awaitPosted("url_push_queryReplyStatus", 10000));
		openLeaves("批假");
		assertFalse("still pending", app.view("btn_accept").isEnabled());

		app.press("btn_reply");
		app.type("et_msg", ANSWER);
		app.press("btn_send");
		app.settle(1500);
		assertEquals(1, leaves().getExpandableListAdapter().getChildrenCount(0));
		assertEquals("王老师:" + ANSWER, firstComment());
	}

	/**
	 * On one kept phone: after the parent's leave and her logout, the teacher signs in and refuses it (拒绝);
	 * after his logout the parent signs in again, is pushed the refusal and sees 驳回.
	 */
	@Test
	public void teacherRefusesTheParentsLeave() throws Exception {
		server = AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("p_li", "123456");
		requestLeave();
		app.logout();

		app.signedInOnMain("t_wang", "123456");
		app.pushWhenLoggedIn("t_wang", ChatDetailActivityTest.PING);
		openLeaves("批假");
		String leaveId = ((MessageTheme) leaves().getExpandableListAdapter().getGroup(0)).id;
		app.press("btn_refuse");
		app.awaitPushed(() -> new MessageThemeDao().findThemeById(leaveId).leave_status == 2);
		openLeaves("批假");
		assertFalse("still pending", app.view("btn_refuse").isEnabled());
		assertEquals("王老师:已驳回", ((TextView) app.view("tv_accept_detail")).getText().toString());
		app.logout();

		app.signedInOnMain("p_li", "123456");
		app.awaitPushed(() -> new MessageThemeDao().findThemeById(leaveId).leave_status == 2);
		openLeaves("请假");
		assertEquals("王老师:已驳回", ((TextView) app.view("tv_accept_detail")).getText().toString());
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * The parent asks for leave from the 作业 tab (as MainActivity opens it) → 请假 → its 请假 button, from 08:xx
	 * to 17:xx today as the time pickers set it; returns the receiver the screen names.
	 */
	private String requestLeave() throws Exception {
		app.start(app.intentFor(".activity.homework.PHWMainActivity").putExtra("message_type", 9));
		app.press("header_business_qingjia");
		assertNotNull(app.next(5000));
		app.press("btn_right");
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.leave.LeavePublishActivity"));
		String teacher = ((TextView) app.view("tv_sc_content")).getText().toString();
		assertFalse("no receiver", teacher.isEmpty());
		app.type("et_edit_message", REASON);
		pickHour("layout_leave_start_time", 8);
		pickHour("layout_leave_end_time", 17);
		int sent = server.posted("url_send_for_unxin").size();
		app.press("btn_right");
		for (int i = 0; i < 300 && server.posted("url_send_for_unxin").size() == sent; i++) {
			app.settle(50);
		}
		assertEquals("not sent", sent + 1, server.posted("url_send_for_unxin").size());
		app.settle(300);
		return teacher;
	}

	/** Opens the row's time picker, turns its hour wheel (the fourth) to the hour and presses 确定. */
	private void pickHour(String row, int hour) {
		app.press(row);
		List<View> views = new ArrayList<View>();
		collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), views);
		List<NumberPicker> wheels = new ArrayList<NumberPicker>();
		for (View v : views) {
			if (v instanceof NumberPicker) {
				wheels.add((NumberPicker) v);
			}
		}
		wheels.get(3).setValue(hour);
		for (View v : views) {
			if (v instanceof Button && "确定".equals(((Button) v).getText().toString())) {
				v.performClick();
			}
		}
	}

	private static void collect(View v, List<View> into) {
		into.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collect(((ViewGroup) v).getChildAt(i), into);
		}
	}

	/** The leave list again, as the 作业 tab's 请假 / 批假 opens it. */
	private void openLeaves(String title) throws Exception {
		app.start(app.intentFor(LEAVE).putExtra("message_type", 19).putExtra("title", title));
		// the list loads from the phone's database: waits until the leave shows (8 s at most)
		for (int i = 0; i < 40 && !app.screenText().contains(REASON); i++) {
			app.settle(200);
		}
	}

	private ExpandableListView leaves() {
		return ((CommentExpandableListView) app.view("msg_list")).getRefreshableView();
	}

	/** The first comment row of the first leave, as the list shows it. */
	private String firstComment() {
		ExpandableListView list = leaves();
		return ((TextView) list.getExpandableListAdapter().getChildView(0, 0, true, null, list)
				.findViewById(R.id.tv_comment)).getText().toString();
	}
}
