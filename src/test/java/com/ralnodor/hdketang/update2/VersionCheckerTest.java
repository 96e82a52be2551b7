package com.ralnodor.hdketang.update2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.google.gson.JsonParser;
import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.entity.UxinVersion;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.AppInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Job 12, the new-version check: the main tabs ask the school server for the newest version on start; the
 * server's version (the seed's app_version_id) is the installed one, so no update is offered.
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
	public void mainTabsCheckTheVersionAndOfferNoUpdateForTheSameVersion() throws Exception {
		File seed = SchoolServer.seedFile(new File(System.getProperty("user.dir")));
		int served = JsonParser.parseString(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8))
				.getAsJsonObject().get("app_version_id").getAsInt();
		int installed = AppInfo.getVersionCode(RuntimeEnvironment.getApplication());
		assertEquals(AppConfig.versionCode, installed);
		assertEquals(served, installed);

		app.signedInOnMain("p_li", "123456");
		app.settle(1000);
		assertFalse(server.posted(SchoolServer.NEW_VERSION).isEmpty());
		AlertDialog offered = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("an update was offered", offered == null || !offered.isShowing());

		// the update screen the offer would open starts (its release notes, the download button)
		UxinVersion newer = new UxinVersion();
		newer.setVersion_id(installed + 1);
		newer.setVersion_no("next");
		newer.setRelease_url("");
		newer.setDownload_url("");
		android.os.Bundle extras = new android.os.Bundle();
		extras.putSerializable("uxinVersion", newer);
		app.start(app.intentFor(".activity.VersionUpdateDetailActivity").putExtras(extras));
		assertTrue(app.view("button_lijigengxin").isShown());
	}
}
