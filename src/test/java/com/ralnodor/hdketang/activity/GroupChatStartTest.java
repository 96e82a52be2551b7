package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.api.upload.FileUploadApi;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Group chat: "发起群聊" on the conversation list opens the contact picker; a checked class makes the
 * server create a group chat of its members, the chat opens on that group, and a text sent there reaches a
 * parent of the class: on the parent's phone the app pulls it at sign-in and shows it in the group's chat.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatStartTest {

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
	public void checkedClassBecomesAGroupChatThatReachesItsParents() throws Exception {
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("t_wang", "123456");
		app.start(app.intentFor(".activity.ChatListActivity"));
		app.press("btn_right");
		Activity picker = app.next(3000);
		assertEquals(GroupTreeActivity.class, picker.getClass());
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		int row = FriendsActivityTest.rowOf(list, "580101");   // the class group (its parents' node)
		assertTrue("class not in the picker", row > 0);
		View rowView = list.getAdapter().getView(row, null, list);
		rowView.findViewById(R.id.chbSelect).performClick();   // the class's check box
		shadowOf(Looper.getMainLooper()).idle();
		app.press("btn_right2");

		Activity chat = app.next(5000);
		assertNotNull("no chat opened: " + app.lastToast(), chat);
		assertEquals(ChatDetailActivity.class, chat.getClass());
		String groupId = chat.getIntent().getStringExtra("group_id");
		assertEquals("580101", server.posted("url_create_group").get(0).params.get("group_ids"));
		assertNotNull(groupId);

		app.type("et_msg", "周五家长会");
		app.press("btn_send");
		app.settle(1500);
		List<SchoolServer.Posted> sent = server.posted(FileUploadApi.PATH_SEND_CHAT_MESSAGE);
		assertEquals(1, sent.size());
		assertEquals(groupId, sent.get(0).params.get("group_id"));

		// "@" typed in the group chat opens the member picker, loaded with the group's members
		app.type("et_msg", "@");
		Activity at = app.next(3000);
		assertEquals(AtPersonActivity.class, at.getClass());
		app.settle(1000);
		assertTrue("no members", ((ListView) at.findViewById(android.R.id.list)).getAdapter().getCount() > 0);

		// a parent of the class, on the parent's phone: the group's conversation opens on the text, stored once
		app.freshPhone();
		app.signedInOnMain("p_li", "123456");
		ListView chats = (ListView) app.start(app.intentFor(".activity.ChatListActivity")).findViewById(android.R.id.list);
		int found = -1;
		for (int i = 0; i < 25 && found < 0; i++) {
			app.settle(200);
			for (int r = 0; r < chats.getCount(); r++) {
				Object item = chats.getItemAtPosition(r);
				found = item instanceof Message && groupId.equals(((Message) item).group_id) ? r : found;
			}
		}
		assertTrue("no group conversation", found >= 0);
		chats.performItemClick(null, found, found);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(groupId, app.next(3000).getIntent().getStringExtra("group_id"));
		app.settle(500);
		assertEquals(1, ChatDetailActivityTest.shown(app, "周五家长会"));
	}
}
