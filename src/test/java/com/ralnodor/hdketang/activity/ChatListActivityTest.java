package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.api.upload.FileUploadApi;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.service.socket.PushMessageHandler;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Job 18, the conversation list: a chat message the teacher sent reaches the parent's app (push, then pull) and
 * shows as a conversation; tapping it opens the chat with the teacher, which shows the message.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListActivityTest {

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
	public void receivedMessageShowsAsAConversationThatOpensTheChat() throws Exception {
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("p_li", "123456");
		sendAs(server, "user_name=t_wang&user_password=123456&sender_id=1001&receiver_id=2001&message_type=1&content="
				+ URLEncoder.encode("李明今天表现很好", "UTF-8"));
		PushMessageHandler.getInstance().dispatchAsync(RuntimeEnvironment.getApplication(), new JSONObject()
				.put("type", "notify").put("value", "[{\"notification\":{\"type\":\"101\",\"count\":1}}]"));
		app.settle(1500);

		Activity list = app.start(app.intentFor(".activity.ChatListActivity"));
		ListView listView = (ListView) list.findViewById(android.R.id.list);
		int row = -1;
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
		android.view.View rowView = listView.getAdapter().getView(row, null, listView);
		assertEquals("王老师", ((android.widget.TextView) rowView.findViewById(
				list.getResources().getIdentifier("name", "id", AppRunner.PKG))).getText().toString());
		assertTrue(((android.widget.TextView) rowView.findViewById(list.getResources().getIdentifier("chat", "id",
				AppRunner.PKG))).getText().toString().endsWith("李明今天表现很好"));

		listView.performItemClick(null, row, row);
		shadowOf(Looper.getMainLooper()).idle();
		Activity chat = app.next(3000);
		assertNotNull("chat not opened", chat);
		Intent opened = chat.getIntent();
		assertEquals(ChatDetailActivity.class, chat.getClass());
		assertEquals("1001", opened.getStringExtra("receiver_id"));
		app.settle(500);
		ListView messages = (ListView) app.view("msg_list").findViewById(android.R.id.list);
		boolean shown = false;
		for (int r = 0; r < messages.getCount(); r++) {
			Object item = messages.getItemAtPosition(r);
			shown |= item instanceof Message && "李明今天表现很好".equals(((Message) item).content);
		}
		assertTrue("message not shown in the chat", shown);
	}

	/** Sends a chat message as another user's device does. */
	static void sendAs(SchoolServer server, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
				+ FileUploadApi.PATH_SEND_CHAT_MESSAGE).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}
}
