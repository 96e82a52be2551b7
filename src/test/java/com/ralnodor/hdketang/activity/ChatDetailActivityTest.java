package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.entity.ImageDetailEntity;
import com.ralnodor.hdketang.entity.ResDescription;
import com.ralnodor.hdketang.entity.VcomResourse;
import com.ralnodor.hdketang.api.upload.FileUploadApi;
import com.ralnodor.hdketang.constant.Level;
import com.ralnodor.hdketang.database.MessageDao;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 19, chat one-to-one: the teacher's text reaches the server from the chat screen and is shown as sent; the
 * parent's answer (sent from the parent's device) reaches the teacher's app when a push notification makes it
 * pull url_push_single_chat, and is stored as a received message of the conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatDetailActivityTest {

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
	public void textGoesToTheParentAndTheAnswerComesBack() throws Exception {
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("t_wang", "123456");
		app.start(app.intentFor(".activity.ChatDetailActivity").putExtra("receiver_id", "2001"));
		app.type("et_msg", "明天带水彩笔");
		app.press("btn_send");
		app.settle(1500);

		List<SchoolServer.Posted> sent = server.posted(FileUploadApi.PATH_SEND_CHAT_MESSAGE);
		assertEquals(1, sent.size());
		assertEquals("明天带水彩笔", sent.get(0).params.get("content"));
		assertEquals("2001", sent.get(0).params.get("receiver_id"));
		Message mine = null;
		for (Message m : new MessageDao().queryConversation(RuntimeEnvironment.getApplication(), "2001", "1", 0, 20)) {
			if ("明天带水彩笔".equals(m.content)) {
				mine = m;
			}
		}
		assertNotNull("sent message not kept", mine);
		assertEquals("shown as sent", Level.LEVEL_1, mine.send_state);

		int pullsBefore = server.posted("url_push_single_chat").size();
		// the parent answers from the parent's device
		post(server, "user_name=p_li&user_password=123456&sender_id=2001&receiver_id=1001&message_type=1&content="
				+ URLEncoder.encode("好的，谢谢老师", "UTF-8"));
		// the push the server sends the teacher (a notify of code 101, new text message), as the push client
		// hands it on; the app pulls the new message and stores it
		PushMessageHandler.getInstance().dispatchAsync(RuntimeEnvironment.getApplication(), new JSONObject()
				.put("type", "notify").put("value", "[{\"notification\":{\"type\":\"101\",\"count\":1}}]"));
		Message answer = null;
		for (int i = 0; i < 50 && answer == null; i++) {
			app.settle(200);
			for (Message m : new MessageDao().queryConversation(RuntimeEnvironment.getApplication(), "2001", "1", 0, 20)) {
				if ("好的，谢谢老师".equals(m.content)) {
					answer = m;
				}
			}
		}
		assertNotNull("answer not stored", answer);
		assertTrue(server.posted("url_push_single_chat").size() > pullsBefore);
		assertEquals(1, answer.is_come.intValue());

		// the sent message forwarded opens in ForwardMsgDetail (MessageAdapter passes it as "forward_msg")
		app.start(app.intentFor(".activity.ForwardMsgDetail").putExtra("forward_msg", mine));
		assertTrue(app.screenText(), app.screenText().contains("明天带水彩笔"));
		// pictures of a message: the pager (ActivityHelper's extras) and the viewers of the cached resources
		ImageDetailEntity a = new ImageDetailEntity(), b = new ImageDetailEntity();
		a.url = "/sdcard/a.jpg";
		b.url = "/sdcard/b.jpg";
		app.start(app.intentFor(".activity.ImageViewPagerActivity").putExtra("select_position", 1)
				.putExtra("image_data", new ArrayList<ImageDetailEntity>(Arrays.asList(a, b))).putExtra("absolute_path", true));
		assertEquals("2/2", ((TextView) app.view("tv_title")).getText().toString());
		ResDescription res = new ResDescription();
		res.res_list = new ArrayList<VcomResourse>();
		res.res_list.add(new VcomResourse());
		res.res_list.get(0).path = "/sdcard/a.gif";
		((UxinApplication) RuntimeEnvironment.getApplication()).getCache().put("resourses", res);
		app.start(app.intentFor(".activity.messages.GalleryActivity"));
		assertEquals(1, ((ViewPager) app.view("pic_pager")).getAdapter().getCount());
		app.start(app.intentFor(".activity.messages.GifActivity"));
		assertEquals(1, ((ViewPager) app.view("view_pager")).getAdapter().getCount());
	}

	/** A message the server refuses (a group the sender is not in) stays in the thread marked as failed. */
	@Test
	public void refusedMessageIsMarkedFailed() throws Exception {
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("t_wang", "123456");
		HttpURLConnection c = (HttpURLConnection) new URL(server.urlOf("url_create_group")).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write("user_name=t_zhao&user_ids=2002".getBytes("UTF-8"));
		out.close();
		String groupId = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getString("id");

		app.start(app.intentFor(".activity.ChatDetailActivity").putExtra("group_id", groupId));
		app.type("et_msg", "大家好");
		app.press("btn_send");
		app.settle(1500);

		assertEquals(1, server.posted(FileUploadApi.PATH_SEND_CHAT_MESSAGE).size());
		assertTrue(app.lastToast(), app.lastToast().contains("你不是该群成员"));
		Message failed = null;
		for (Message m : new MessageDao().queryConversation(RuntimeEnvironment.getApplication(), groupId, "2", 0, 20)) {
			if ("大家好".equals(m.content)) {
				failed = m;
			}
		}
		assertNotNull("message not kept", failed);
		assertEquals(Level.LEVEL_2, failed.send_state);
	}

	private static void post(SchoolServer server, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
				+ FileUploadApi.PATH_SEND_CHAT_MESSAGE).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		assertTrue("answer not sent: " + c.getResponseCode(), c.getResponseCode() == 200);
		c.getInputStream().close();
	}
}
