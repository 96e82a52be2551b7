package com.ralnodor.hdketang.activity.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The teacher's homework dashboard: it loads the preview and online homework and the extension
 * resources of the signed-in teacher from the school server and shows the first of each; its buttons open the
 * web modules on the hosts of the teacher's domain (this machine).
 */
@RunWith(RobolectricTestRunner.class)
public class HWListOfTeacherActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void dashboardShowsTheTeachersHomeworkAndOpensTheWebModules() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("t_wang", "123456");
		app.start(app.intentFor(".activity.homework.HWListOfTeacherActivity"));
		app.settle(2500);

		assertFalse(server.posted("url_get_preview_hw").isEmpty());
		assertEquals("t_wang", server.posted("url_get_online_hw").get(0).params.get("username"));
		assertEquals("4", server.posted("url_get_tzts").get(0).params.get("message_type"));
		assertEquals("语文预习：一年级语文上册 第1课", text("id_tv_yuxi_first_contant"));
		assertEquals("语文网上作业：一年级语文上册 第1课", text("id_tv_online_first_contant"));
		// the newest extension resource, its link text only
		assertEquals("一年级语文上册 第3课 拓展阅读", text("id_tv_tuozhan_first_contant"));

		app.press("id_tv_online_send");
		Activity web = app.next(5000);
		assertNotNull("no web module opened: " + app.lastToast(), web);
		assertTrue(app.isOn(AppRunner.PKG + ".activity.UXinPublicWebActivity"));
		String url = web.getIntent().getStringExtra("url");
		assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/"));
	}

	private String text(String id) {
		return ((TextView) app.view(id)).getText().toString();
	}
}
