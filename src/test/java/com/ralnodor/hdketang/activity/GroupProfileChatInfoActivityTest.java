package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnodor.hdketang.entity.Friend;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Job 21, manage a group chat: the group's page loads the group from the server (members, name), renaming it
 * goes to the server and shows the new name, and the creator's "delete and exit" dissolves the group on the
 * server and closes the chat; a member who is not the creator quits it instead.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupProfileChatInfoActivityTest {

	private AppRunner app;

	@Before
	public void setUp() {
		app = new AppRunner(false);
	}

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void renameThenDissolveTheGroup() throws Exception {
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("t_wang", "123456");
		String groupId = createGroup(server, "user_name=t_wang&user_ids=1002,2001");

		Activity info = app.start(app.intentFor(".activity.GroupProfileChatInfoActivity")
				.putExtra("group_id", groupId).putExtra("group_name", "群聊"));
		app.settle(1000);
		assertEquals(1, server.posted("url_get_group").size());
		GridView grid = (GridView) app.view("gridViewMember");
		StringBuilder members = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			members.append(((Friend) grid.getAdapter().getItem(i)).getUserId()).append(' ');
		}
		assertEquals("1001 1002 2001 add del ", members.toString());

		app.press("group_name_layout");
		Activity rename = app.next(2000);
		assertEquals(RenameGroupActivity.class, rename.getClass());
		app.type("name_edit_text", "家委会");
		app.press("btn_save");
		app.settle(1000);
		assertEquals("家委会", server.posted("url_rename_group").get(0).params.get("group_name"));
		assertTrue(rename.isFinishing());
		shadowOf(info).receiveResult(rename.getIntent(), shadowOf(rename).getResultCode(),
				shadowOf(rename).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("家委会", ((TextView) info.findViewById(R.id.group_name)).getText().toString());

		info.findViewById(R.id.delete_and_exit_btn).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull("no confirmation", confirm);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 50 && !info.isFinishing(); i++) {
			app.settle(100);
		}
		assertEquals(groupId, server.posted("url_group_deleteGroup").get(0).params.get("group_id"));
		assertTrue("page not closed", info.isFinishing());
		assertEquals(ChatDetailActivity.RESULT_FINISH, shadowOf(info).getResultCode());
	}

	/** A member who did not create the group leaves it (quit) instead of dissolving it. */
	@Test
	public void memberQuitsTheGroup() throws Exception {
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("p_li", "123456");
		String groupId = createGroup(server, "user_name=t_wang&user_ids=1002,2001");
		Activity info = app.start(app.intentFor(".activity.GroupProfileChatInfoActivity")
				.putExtra("group_id", groupId).putExtra("group_name", "群聊"));
		app.settle(1000);

		info.findViewById(R.id.delete_and_exit_btn).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 50 && !info.isFinishing(); i++) {
			app.settle(100);
		}
		assertTrue("page not closed", info.isFinishing());
		assertEquals(0, server.posted("url_group_deleteGroup").size());
		assertEquals(groupId, server.posted("url_group_quit").get(0).params.get("group_id"));
		String members = membersOf(server, groupId);
		assertTrue(members, !members.contains("\"2001\""));
	}

	/** The member ids of a group as the server now has it. */
	private static String membersOf(SchoolServer server, String groupId) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.urlOf("url_get_group") + "?user_name=t_wang&group_id="
				+ groupId).openConnection();
		InputStream in = c.getInputStream();
		String body = new String(in.readAllBytes(), "UTF-8");
		in.close();
		StringBuilder ids = new StringBuilder();
		org.json.JSONArray m = new JSONObject(body).getJSONArray("members");
		for (int i = 0; i < m.length(); i++) {
			ids.append('"').append(m.getJSONObject(i).getString("id")).append("\" ");
		}
		return ids.toString();
	}

	/** Creates a group chat as another device of the teacher does; returns its id. */
	private static String createGroup(SchoolServer server, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.urlOf("url_create_group")).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		String body = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return new JSONObject(body).getString("id");
	}
}
