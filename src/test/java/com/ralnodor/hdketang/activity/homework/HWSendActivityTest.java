package com.ralnodor.hdketang.activity.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A teacher sends offline homework from the homework tab: the course comes from the server, the
 * receivers from the contact picker; the homework goes to url_send_homework with text, deadline and lesson, and
 * the teacher's dashboard then shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class HWSendActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	/**
	 * The teacher signed in on this phone opens the homework tab (the intent MainActivity builds for it),
	 * presses 发作业, picks the named contacts, types the homework and sends it; returns the send screen.
	 */
	static Activity sendHomework(AppRunner app, String text, String... names) throws Exception {
		app.start(app.intentFor(".activity.homework.HWListOfTeacherActivity"));
		app.press("id_tv_lixian_send");
		Activity send = app.next(5000);
		app.settle(1000);
		app.press("layout_select_contact");
		app.pickRecipients(names);
		app.type("et_edit_message", text);
		app.press("btn_right");
		app.settle(1500);
		return send;
	}


	/** Lets the app work (8 s at most) until the view of that id on screen shows the text; returns what it shows. */
	static String awaitText(AppRunner app, String id, String text) throws Exception {
		String shown = "";
		int res = app.current().getResources().getIdentifier(id, "id", AppRunner.PKG);
		for (int i = 0; i < 40 && !text.equals(shown); i++) {
			app.settle(200);
			TextView v = (TextView) app.current().findViewById(res);
			shown = v == null ? "" : v.getText().toString();
		}
		return shown;
	}

	/** Lets the app work (8 s at most) until the screen shows the text; returns the screen's texts. */
	static String awaitScreen(AppRunner app, String text) throws Exception {
		for (int i = 0; i < 40 && !app.screenText().contains(text); i++) {
			app.settle(200);
		}
		return app.screenText();
	}

	@Test
	public void teacherSendsHomeworkToThePickedPupils() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("t_zhao", "123456");
		Activity send = sendHomework(app, "背诵课文第一段", "李明", "陈红");

		List<SchoolServer.Posted> sent = server.posted("url_send_homework");
		assertEquals(app.lastToast(), 1, sent.size());
		assertEquals("3002,3001", sent.get(0).params.get("receiver_user_ids"));
		assertEquals("1002", sent.get(0).params.get("sender_id"));
		JsonObject text = JsonParser.parseString(sent.get(0).params.get("text")).getAsJsonObject();
		assertEquals("背诵课文第一段", text.get("content").getAsString());
		assertEquals("201", text.get("lessionId").getAsString());
		assertTrue(Long.parseLong(text.get("endTime").getAsString()) > System.currentTimeMillis());
		assertTrue(send.isFinishing());

		// back on the homework tab, the offline homework is the one sent
		app.start(app.intentFor(".activity.homework.HWListOfTeacherActivity"));
		assertEquals("背诵课文第一段", awaitText(app, "id_tv_lixian_first_contant", "背诵课文第一段"));
		assertFalse(app.view("rl_lx_empty").isShown());
	}
}
