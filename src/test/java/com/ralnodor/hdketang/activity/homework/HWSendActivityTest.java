package com.ralnodor.hdketang.activity.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.database.HwContentRepository;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.SelectInfo;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * Job 36, a teacher sends offline homework: the course comes from the server, the receivers from the
 * recipient picker; the homework goes to url_send_homework with text, deadline and lesson, and the sent
 * homework is kept in hw_content.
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

	@Test
	public void teacherSendsHomeworkToTheChosenParents() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("t_wang", "123456");
		Activity send = app.start(app.intentFor(".activity.homework.HWSendActivity")
				.putExtra("message_type", 7).putExtra("title", "离线作业"));
		app.settle(1500);
		assertEquals("《一年级语文上册 第1课》", ((TextView) app.view("id_show_course_name")).getText().toString());

		// no receiver yet: refused before anything is sent
		app.press("btn_right");
		assertEquals("请选择联系人", app.lastToast());

		// the recipient picker hands back two parents of class 580101
		app.press("layout_select_contact");
		ShadowActivity.IntentForResult picker = shadowOf(send).getNextStartedActivityForResult();
		assertNotNull(picker);
		SelectInfo chosen = new SelectInfo();
		chosen.user_set = new LinkedHashSet<String>();
		chosen.user_set.add("2001");
		chosen.user_set.add("2002");
		chosen.all_receiver_set = new LinkedHashSet<String>(chosen.user_set);
		((UxinApplication) RuntimeEnvironment.getApplication()).getCache().put("select_info", chosen);
		shadowOf(send).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("selected", true));

		app.type("et_edit_message", "背诵课文第一段");
		app.press("btn_right");
		app.settle(1500);

		List<SchoolServer.Posted> sent = server.posted("url_send_homework");
		assertEquals(1, sent.size());
		assertEquals("2001,2002", sent.get(0).params.get("receiver_user_ids"));
		assertEquals("1001", sent.get(0).params.get("sender_id"));
		JsonObject text = JsonParser.parseString(sent.get(0).params.get("text")).getAsJsonObject();
		assertEquals("背诵课文第一段", text.get("content").getAsString());
		assertEquals("101", text.get("lessionId").getAsString());
		assertTrue(Long.parseLong(text.get("endTime").getAsString()) > System.currentTimeMillis());
		assertTrue(send.isFinishing());

		// kept under the server's message id
		boolean kept = false;
		for (HWContent c : new HwContentRepository().listByType(0, 9)) {
			kept |= c.message_id != null && Long.parseLong(c.message_id) > 0 && "背诵课文第一段".equals(c.getText());
		}
		assertTrue("sent homework not kept in hw_content", kept);
		assertFalse(server.posted("url_get_corse_info").isEmpty());
	}
}
