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
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Jobs 20 and 19 (group): "发起群聊" on the conversation list opens the contact picker; a checked class makes the
 * server create a group chat of its members, the chat opens on that group, and a text sent there reaches a
 * parent of the class (the parent's pull of url_push_single_chat returns it).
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

		String pulled = get(server, "/api/push/single/chat?user_name=p_li");
		assertTrue("parent did not get the group message: " + pulled, pulled.contains("周五家长会"));

		// "@" typed in the group chat opens the member picker, loaded with the group's members
		app.type("et_msg", "@");
		Activity at = app.next(3000);
		assertEquals(AtPersonActivity.class, at.getClass());
		app.settle(1000);
		assertTrue("no members", ((ListView) at.findViewById(android.R.id.list)).getAdapter().getCount() > 0);
	}

	private static String get(SchoolServer server, String pathAndQuery) throws Exception {
		String path = server.urlOf("url_push_single_chat");
		HttpURLConnection c = (HttpURLConnection) new URL(path + "?user_name=p_li").openConnection();
		InputStream in = c.getInputStream();
		String body = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return body;
	}
}
