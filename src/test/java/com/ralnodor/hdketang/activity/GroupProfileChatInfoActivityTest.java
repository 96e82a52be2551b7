package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Manage a group chat: t_wang starts a group chat with class 580101's parents in the app (发起群聊); the
 * chat's group page loads the group from the server (members, name), renaming it goes to the server and shows
 * the new name, and the creator's "delete and exit" dissolves the group on the server and closes the page; a
 * member who is not the creator (p_li, on a phone of its own) quits it instead.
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

	/** t_wang's 发起群聊 with class 580101 ticked in the picker; returns the group chat the app opens. */
	private Activity startGroupChat() throws Exception {
		app.signedInOnMain("t_wang", "123456");
		app.start(app.intentFor(".activity.ChatListActivity"));
		app.press("btn_right");
		Activity picker = app.next(3000);
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		int row = FriendsActivityTest.rowOf(list, "580101");
		list.getAdapter().getView(row, null, list).findViewById(R.id.chbSelect).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		app.press("btn_right2");
		Activity chat = app.next(5000);
		assertEquals(ChatDetailActivity.class, chat.getClass());
		return chat;
	}

	/** Closes the group page the way it asks (its confirmation), until it finishes. */
	private void deleteAndExit(Activity info) throws Exception {
		info.findViewById(R.id.delete_and_exit_btn).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull("no confirmation", confirm);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 50 && !info.isFinishing(); i++) {
			app.settle(100);
		}
		assertTrue("page not closed", info.isFinishing());
	}

	@Test
	public void renameThenDissolveTheGroup() throws Exception {
		SchoolServer server = AppRunner.server();
		String groupId = startGroupChat().getIntent().getStringExtra("group_id");
		app.press("image_btn_right");
		Activity info = app.next(3000);
		assertEquals(GroupProfileChatInfoActivity.class, info.getClass());
		app.settle(1000);
		GridView grid = (GridView) app.view("gridViewMember");
		StringBuilder members = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			members.append(((Friend) grid.getAdapter().getItem(i)).getUserId()).append(' ');
		}
		assertTrue(members.toString(), members.toString().contains("1001 ") && members.toString().contains("2001 "));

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

		deleteAndExit(info);
		assertEquals(groupId, server.posted("url_group_deleteGroup").get(0).params.get("group_id"));
		assertEquals(ChatDetailActivity.RESULT_FINISH, shadowOf(info).getResultCode());
	}

	/** A member who did not create the group leaves it (quit) instead of dissolving it. */
	@Test
	public void memberQuitsTheGroup() throws Exception {
		SchoolServer server = AppRunner.server();
		String groupId = startGroupChat().getIntent().getStringExtra("group_id");
		app.type("et_msg", "周五家长会");
		app.press("btn_send");
		app.settle(1500);

		app.freshPhone();
		app.signedInOnMain("p_li", "123456");
		ListView chats = ((ListActivity) app.start(app.intentFor(".activity.ChatListActivity"))).getListView();
		int row = -1;
		for (int i = 0; i < 50 && row < 0; i++) {
			app.settle(200);
			for (int r = 0; r < chats.getAdapter().getCount() && row < 0; r++) {
				Object item = chats.getAdapter().getItem(r);
				row = item instanceof Message && groupId.equals(((Message) item).group_id) ? r : -1;
			}
		}
		assertTrue("the group chat did not reach p_li", row >= 0);
		chats.performItemClick(chats.getAdapter().getView(row, null, chats), row, row);
		assertEquals(ChatDetailActivity.class, app.next(5000).getClass());
		app.press("image_btn_right");
		Activity info = app.next(3000);
		app.settle(1000);

		deleteAndExit(info);
		assertEquals(0, server.posted("url_group_deleteGroup").size());
		assertEquals(groupId, server.posted("url_group_quit").get(0).params.get("group_id"));
	}
}
