package com.ralnodor.hdketang.update2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.ralnodor.hdketang.util.AppInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The server offers a version newer than the installed one; the main tabs' check shows the update
 * dialog, 立即更新 opens the update screen, whose release notes load, its button downloads the file the server
 * serves, and the app reaches its install step (the installer's intent for the downloaded file).
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {

	private AppRunner app;
	private SchoolServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRunner.server();
		app = new AppRunner(false);
	}

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		JsonObject newer = new JsonObject();
		newer.addProperty("version_id", AppInfo.getVersionCode(RuntimeEnvironment.getApplication()) + 1);
		newer.addProperty("version_no", "4.8");
		newer.addProperty("notes", "新版本");
		newer.addProperty("file", "hdketang-4.8.apk");
		server.setVersion(newer);

		app.signedInOnMain("p_li", "123456");
		app.settle(1000);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("no update offered", offer != null && offer.isShowing());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNotNull(app.next(5000));
		assertTrue(app.screenText(), app.screenText().contains("已有新版本：4.8"));
		// the release notes the screen's WebView loads are served
		String notes = shadowOf((android.webkit.WebView) app.view("webview")).getLastLoadedUrl();
		AppRunner.fetch(notes);

		app.press("button_lijigengxin");
		Intent install = null;
		for (int i = 0; i < 50 && install == null; i++) {
			app.settle(200);
			install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull("the install step was not reached", install);
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals("hdketang-4.8.apk", apk.getName());
		assertTrue(apk.length() > 0);
	}
}
