package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.DeviceMediaStore;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.activity.messages.GifActivity;
import com.ralnodor.hdketang.entity.ImageDetailEntity;
import com.ralnodor.hdketang.entity.ResDescription;
import com.ralnodor.hdketang.entity.VcomResourse;
import com.ralnodor.hdketang.api.upload.FileUploadApi;
import com.ralnodor.hdketang.constant.Level;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Chat one-to-one: the teacher's text reaches the server from the chat screen and is shown as sent; the
 * parent answers from the parent's phone, the server pushes the teacher's phone (a notify 101 over the push
 * channel), and the app pulls url_push_single_chat and shows the answer, stored once, as received in the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatDetailActivityTest {

	/** The server's answer to the app's heartbeat: sent only to learn that the app is on the push channel. */
	public static final String PING = "{\"type\":\"ping\",\"value\":\"\"}";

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
		app.pushWhenLoggedIn("t_wang", PING);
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

		// the parent answers from the parent's phone; the server pushes the teacher's phone, which pulls it
		AppRunner.postForm(server.urlOf(FileUploadApi.PATH_SEND_CHAT_MESSAGE), "user_name=p_li&user_password=123456"
				+ "&sender_id=2001&receiver_id=1001&message_type=1&content=" + URLEncoder.encode("好的，谢谢老师", "UTF-8"));
		for (int i = 0; i < 50 && shown(app, "好的，谢谢老师") == 0; i++) {
			app.settle(200);
		}
		app.settle(500);
		assertEquals("answer shown once", 1, shown(app, "好的，谢谢老师"));
		Message answer = null;
		for (Message m : new MessageDao().queryConversation(RuntimeEnvironment.getApplication(), "2001", "1", 0, 20)) {
			if ("好的，谢谢老师".equals(m.content)) {
				answer = m;
			}
		}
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

	/** The picture viewer, made anew by the system when the phone is turned, shows its picture again. */
	@Test
	public void pictureViewerSurvivesTurningThePhone() throws Exception {
		ResDescription res = new ResDescription();
		res.res_list = new ArrayList<VcomResourse>(Arrays.asList(new VcomResourse()));
		res.res_list.get(0).path = "/sdcard/a.gif";
		((UxinApplication) RuntimeEnvironment.getApplication()).getCache().put("resourses", res);
		Activity viewer = Robolectric.buildActivity(GifActivity.class).setup().recreate().get();
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.gif_view).getVisibility());
	}

	/**
	 * A message the server refuses stays in the thread marked as failed: t_wang makes a group chat of his class
	 * 一年级(2)班 from the conversation list; t_zhao, who is not in it, sends there from his phone.
	 */
	@Test
	public void refusedMessageIsMarkedFailed() throws Exception {
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("t_wang", "123456");
		app.start(app.intentFor(".activity.ChatListActivity"));
		app.press("btn_right");
		ListView picker = (ListView) app.next(3000).findViewById(android.R.id.list);
		int row = FriendsActivityTest.rowOf(picker, "580102");
		assertTrue("class not in the picker", row > 0);
		picker.getAdapter().getView(row, null, picker).findViewById(R.id.chbSelect).performClick();
		app.press("btn_right2");
		String groupId = app.next(5000).getIntent().getStringExtra("group_id");
		assertNotNull("no group chat opened: " + app.lastToast(), groupId);

		app.freshPhone();
		app.signedInOnMain("t_zhao", "123456");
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

	/**
	 * A text sent after a picture (拍照 under "+") is kept and listed as a text: the picture's URLs stay on the
	 * picture's row.
	 */
	@Test
	public void textAfterAPictureCarriesNoPicture() throws Exception {
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("t_wang", "123456");
		Activity chat = app.start(app.intentFor(".activity.ChatDetailActivity").putExtra("receiver_id", "2001"));
		Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		app.press("btn_more");
		app.press("rl_camera");
		// the camera's answer: a photo at the place the app asked for
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(DeviceMediaStore.scanned));
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		for (int i = 0; i < 100 && server.posted(FileUploadApi.PATH_SEND_CHAT_MESSAGE).isEmpty(); i++) {
			app.settle(50);
		}
		app.settle(1000);
		app.type("et_msg", "照片收到了吗");
		app.press("btn_send");
		app.settle(1500);

		assertEquals(app.lastToast(), 2, server.posted(FileUploadApi.PATH_SEND_CHAT_MESSAGE).size());
		Message picture = null, text = null;
		for (Message m : new MessageDao().queryConversation(RuntimeEnvironment.getApplication(), "2001", "1", 0, 20)) {
			if (Integer.valueOf(2).equals(m.message_type)) {
				picture = m;
			} else if ("照片收到了吗".equals(m.content)) {
				text = m;
			}
		}
		assertTrue("picture kept without its URLs", picture != null && !TextUtils.isEmpty(picture.thumb_image_url));
		assertNotNull("text not kept", text);
		assertTrue("text kept with the picture " + text.thumb_image_url, TextUtils.isEmpty(text.thumb_image_url)
				&& TextUtils.isEmpty(text.source_image_url));
		ListView messages = (ListView) app.view("msg_list").findViewById(android.R.id.list);
		for (int r = 0; r < messages.getCount(); r++) {
			Object item = messages.getItemAtPosition(r);
			if (item instanceof Message && "照片收到了吗".equals(((Message) item).content)) {
				assertTrue("text listed with the picture", TextUtils.isEmpty(((Message) item).thumb_image_url));
			}
		}
	}

	/** How many messages of the chat on screen (ChatDetailActivity's list) have the text. */
	static int shown(AppRunner app, String text) {
		ListView messages = (ListView) app.view("msg_list").findViewById(android.R.id.list);
		int n = 0;
		for (int r = 0; r < messages.getCount(); r++) {
			Object item = messages.getItemAtPosition(r);
			n += item instanceof Message && text.equals(((Message) item).content) ? 1 : 0;
		}
		return n;
	}
}
