/*
 * Each test gets its own AppRunner, closed afterwards. The first test sends as t_wang and waits
 * for the server to record the post. It then signs in as p_li on a fresh phone and polls the
 * conversation list for a row from sender 1001. It checks that row's name and last text, taps it,
 * and counts the text in the opened chat. The second test hands ChatListActivity.onMessagesLoaded
 * one message directly and checks how row 0 draws it.
 */
package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.api.upload.FileUploadApi;
import com.ralnodor.hdketang.entity.Message;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The conversation list, on two phones: the teacher sends 李明家长 a text from the chat screen; on another
 * phone the parent signs in, the app pulls the message (url_push_single_chat) and stores it once, the list shows
 * the conversation with the teacher, and tapping it opens the chat, which shows the text once.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListActivityTest {

	private static final String TEXT = "李明今天表现很好";

	private AppRunner app;

	@Before
	public void setUp() {
		app = new AppRunner(false);
	}

	@After
	public void tearDown() {
		// If the runner's constructor threw, app is still null, and this check keeps tearDown from
		// adding a NullPointerException to that failure.
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void messageFromTheTeachersPhoneShowsOnceInTheParentsConversation() throws Exception {
		app.signedInOnMain("t_wang", "123456");
		// the teacher's chat with the parent, as FriendProfileActivity opens it
		app.start(app.intentFor(".activity.ChatDetailActivity").putExtra("receiver_id", "2001"));
		app.type("et_msg", TEXT);
		app.press("btn_send");
		// Waiting for the recorded post before changing phones keeps the parent's sign-in from
		// running before the server holds the message; a null after 5000 ms fails here.
		assertNotNull("not sent", app.awaitPosted(FileUploadApi.PATH_SEND_CHAT_MESSAGE, 5000));

		app.freshPhone();
		app.signedInOnMain("p_li", "123456");
		// the 互动消息 tab
		Activity list = app.start(app.intentFor(".activity.ChatListActivity"));
		ListView listView = (ListView) list.findViewById(android.R.id.list);
		int row = -1;
		// Polls for at most 25 rounds of 200 ms, about 5 s, and stops after the first round that
		// finds a row; within one round the last matching row wins.
		for (int i = 0; i < 25 && row < 0; i++) {
			app.settle(200);
			for (int r = 0; r < listView.getCount(); r++) {
				Object item = listView.getItemAtPosition(r);
				if (item instanceof Message && "1001".equals(((Message) item).sender_id)) {
					row = r;
				}
			}
		}
		assertTrue("no conversation with the teacher", row >= 0);
		// The row view is built from the adapter, so the check does not depend on the list having
		// laid out its children.
		android.view.View rowView = listView.getAdapter().getView(row, null, listView);
		assertEquals("王老师", ((TextView) rowView.findViewById(list.getResources().getIdentifier("name", "id",
				AppRunner.PKG))).getText().toString());
		assertTrue(((TextView) rowView.findViewById(list.getResources().getIdentifier("chat", "id",
				AppRunner.PKG))).getText().toString().endsWith(TEXT));

		listView.performItemClick(null, row, row);
		// Idling the main looper runs what the click queued on the main thread, so the chat screen
		// exists before app.next looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		Activity chat = app.next(3000);
		assertEquals(ChatDetailActivity.class, chat.getClass());
		assertEquals("1001", chat.getIntent().getStringExtra("receiver_id"));
		app.settle(500);
		// Exactly one: the same message stored or listed twice would count 2.
		assertEquals("the text shown once", 1, ChatDetailActivityTest.shown(app, TEXT));
	}

	@Test
	public void sectionHeaderRowShowsItsTitle() throws Exception {
		app.signedInOnMain("p_li", "123456");
		ChatListActivity list = (ChatListActivity) app.start(app.intentFor(".activity.ChatListActivity"));
		app.settle(500);
		Message header = new Message();
		header.message_id = "-1";
		header.content = "置顶";
		// The 500 ms settle lets the screen's own loading run first. A single message with id -1
		// is then passed straight in, and the test expects it drawn as a section header titled by
		// its content.
		list.onMessagesLoaded(null, new ArrayList<Message>(Arrays.asList(header)));
		ListView listView = (ListView) list.findViewById(android.R.id.list);
		TextView section = (TextView) listView.getAdapter().getView(0, null, listView).findViewById(
				list.getResources().getIdentifier("textViewSection", "id", AppRunner.PKG));
		assertEquals(android.view.View.VISIBLE, section.getVisibility());
		assertEquals("置顶", section.getText().toString());
	}
}
