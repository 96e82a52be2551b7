package com.valrivel.lbs.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.constant.Level;
import com.ralnodor.hdketang.entity.LBS_Message;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Text and voice to the child's watch: a typed message goes to /lbs/pqv1/text/send with the watch's
 * card and the parent's mobile, and the app tells it was sent; a recorded voice is uploaded, then sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatToChildDetailActivityTest {

	private AppRunner app;

	@Before
	public void setUp() {
		app = new AppRunner(false);
	}

	@After
	public void tearDown() {
		app.close();
	}

	/** p_chen types a text to the watch and sends it; what reached /lbs/pqv1/text/send. */
	private SchoolServer.Posted sendText() throws Exception {
		app.signedInOnMain("p_chen", "654321");
		LbsCards.reach(app, "nav_chat");
		app.type("et_msg", "放学在门口等我");
		app.press("btn_send");
		SchoolServer.Posted sent = app.awaitPosted("/lbs/pqv1/text/send", 15000);
		assertNotNull("text not sent", sent);
		return sent;
	}

	@Test
	public void sendsTextToTheWatch() throws Exception {
		SchoolServer.Posted sent = sendText();
		assertEquals("860000000003002", sent.params.get("cardId"));
		assertEquals("放学在门口等我", sent.params.get("content"));
		assertEquals("13900000002", sent.params.get("mobile"));
		app.settle(300);
		assertEquals("发送成功", app.lastToast());
	}

	/** A text the watch's server took is shown as sent, not as still sending, when the chat is opened again. */
	@Test
	public void sentTextStaysSentWhenChatReopened() throws Exception {
		sendText();
		app.settle(300);
		app.press("image_btn_left");
		LbsCards.reach(app, "nav_chat");
		ListView list = ((PullToRefreshListView) app.view("chattochild_list")).getRefreshableView();
		LBS_Message shown = (LBS_Message) list.getItemAtPosition(list.getCount() - 1 - list.getFooterViewsCount());
		assertEquals("放学在门口等我", shown.content);
		assertEquals("shown as still sending", Level.LEVEL_1, shown.send_state);
	}

	/** A recorded voice is uploaded (url_upload) and its address sent to /lbs/pqv1/voice/send. */
	@Test
	public void sendsVoiceToTheWatch() throws Exception {
		app.signedInOnMain("p_chen", "654321");
		ChatToChildDetailActivity chat = (ChatToChildDetailActivity) LbsCards.reach(app, "nav_chat");
		File voice = new File(chat.getCacheDir(), "voice.amr");
		FileOutputStream out = new FileOutputStream(voice);
		out.write("#!AMR\n0123456789".getBytes("UTF-8"));
		out.close();
		chat.sendVoiceMessage(voice.getAbsolutePath());
		assertNotNull("voice not uploaded", app.awaitPosted("url_upload", 15000));
		SchoolServer.Posted sent = app.awaitPosted("/lbs/pqv1/voice/send", 15000);
		assertNotNull("voice not sent", sent);
		assertEquals("860000000003002", sent.params.get("cardId"));
		assertTrue(sent.params.get("voiceUrl"), sent.params.get("voiceUrl").contains("/cache/file"));
	}
}
