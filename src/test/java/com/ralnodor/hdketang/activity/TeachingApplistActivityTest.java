package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.GridView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.api.request.AdvertisingApi;
import com.ralnodor.hdketang.constant.ActionCode;
import com.ralnodor.hdketang.database.AppStateRepository;
import com.ralnodor.hdketang.entity.AppItem;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.ralnodor.hdketang.util.DesCipher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;

import javax.crypto.Cipher;

/**
 * On the teaching-app tab, against the school server stand-in: a paid module is refused
 * with the server's grant tip while the purchase is unpaid (the default) and opens through single sign-on in
 * the web screen once paid; the tab keeps the ads and the newest parent-child news id and marks apps with
 * news; the WiFi-hotspot entry sends the tethering-settings intent; the timetable and grades pages point at
 * this machine's gl_url with the user's data encrypted.
 */
@RunWith(RobolectricTestRunner.class)
public class TeachingApplistActivityTest {

	private static final String APPLIST = ".activity.TeachingApplistActivity";
	private static final String WEB = AppRunner.PKG + ".activity.UXinPublicWebActivity";

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	private SchoolServer openTab(String account, String password, boolean paid) throws Exception {
		SchoolServer server = AppRunner.server();
		app = new AppRunner(false);
		if (paid) {
			server.setPaid(account, true);
		}
		app.signedInOnMain(account, password);
		app.start(app.intentFor(APPLIST));
		app.settle(1500);
		return server;
	}

	/** The app with that title in the grid with that id name. */
	private AppItem item(String gridId, String title) {
		GridView grid = (GridView) app.view(gridId);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (title.equals(((AppItem) grid.getAdapter().getItem(i)).getTitle())) {
				return (AppItem) grid.getAdapter().getItem(i);
			}
		}
		throw new AssertionError("no app " + title + " in " + gridId);
	}

	/** Taps the app with that title in the grid with that id name. */
	private void tap(String gridId, String title) {
		GridView grid = (GridView) app.view(gridId);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (title.equals(((AppItem) grid.getAdapter().getItem(i)).getTitle())) {
				grid.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no app " + title + " in " + gridId);
	}

	@Test
	public void unpaidModuleIsRefusedWithTheGrantTip() throws Exception {
		SchoolServer server = openTab(AppRunner.SEED_ACCOUNT, AppRunner.SEED_PASSWORD, false);
		assertFalse("grant config not asked", server.posted("url_homework_pdGrant").isEmpty());
		assertFalse("ads not asked", server.posted(AdvertisingApi.PATH_ADVERTISING).isEmpty());
		// the first news id of the parent-child world is kept
		assertEquals("102", AppRunner.callStatic(AppRunner.PKG + ".util.PrefUtil", "getStringOrDefault",
				new Class<?>[] { Context.class, String.class, String.class }, app.current(), "parent_friend_newsid", ""));
		int sso = server.posted(SchoolServer.SSO_VERIFY).size();

		tap("applist_layout", "同步学习");
		app.settle(500);
		assertEquals("该应用需要开通后使用，请联系学校或订购服务", app.lastToast());
		assertEquals("opened though refused", sso, server.posted(SchoolServer.SSO_VERIFY).size());
		assertTrue(app.isOn(AppRunner.PKG + ".activity.TeachingApplistActivity"));
	}

	@Test
	public void paidModuleOpensThroughSingleSignOn() throws Exception {
		SchoolServer server = openTab("t_wang", "123456", true);
		tap("applist_layout", "课堂教学");
		Activity web = app.next(8000);
		assertNotNull("web module not opened: " + app.lastToast(), web);
		assertEquals(WEB, web.getClass().getName());
		assertFalse("no single sign-on", server.posted(SchoolServer.SSO_VERIFY).isEmpty());
		String url = web.getIntent().getStringExtra("url");
		assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/"));
		app.settle(300);
		String cookies = CookieManager.getInstance().getCookie(url);
		assertTrue("no sign-on cookie: " + cookies, cookies != null && cookies.contains("ut="));
	}

	@Test
	public void hotspotEntrySendsTetherSettingsAndPagesPointHere() throws Exception {
		SchoolServer server = openTab("t_wang", "123456", false);
		// the teaching disk is marked new while the teacher has cloud resources not fetched yet
		assertFalse("badges not asked", server.posted("url_homework_getRedDot").isEmpty());
		assertTrue(item("applist_layout", "教学云盘").getIsNew());
		tap("applist_layout", "教学云盘");
		assertEquals("badge not cleared by the tap", 1,
				new AppStateRepository().getAppItemState(ActionCode.CLOUD_DISK).getCode());

		ComponentName tether = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
		// the device's settings app: its tethering screen answers this action
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(tether);
		IntentFilter filter = new IntentFilter("android.settings.DATA_ROAMING_SETTINGS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(tether, filter);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		tap("applist_layout3", "WiFi热点");
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no intent: " + app.lastToast(), sent);
		assertEquals(tether, sent.getComponent());

		// the timetable (课程表, a page of type 2) opens from its item
		String here = "http://127.0.0.1:" + server.getPort();
		tap(hasItem((GridView) app.view("applist_layout"), "课程表") ? "applist_layout" : "applist_layout2", "课程表");
		Activity timetable = app.next(8000);
		assertEquals(WEB, timetable.getClass().getName());
		String url = timetable.getIntent().getStringExtra("url");
		assertTrue(url, url.startsWith(here + "/pkgl/mobilepk!initPage.action?data="));
	}

	/** A parent's 学生成绩 (the homework tab's header) opens the grades page (type 3) of the parent. */
	@Test
	public void gradesOpenFromTheParentsHomeworkTab() throws Exception {
		SchoolServer server = AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("p_li", "123456");
		app.start(app.intentFor(".activity.homework.PHWMainActivity"));
		app.press("header_business_report");
		Activity page = app.next(8000);
		assertEquals(WEB, page.getClass().getName());
		String grades = page.getIntent().getStringExtra("url");
		assertTrue(grades, grades.startsWith("http://127.0.0.1:" + server.getPort() + "/cjgl/mobilecj!initPage.action?data="));
		DesCipher des = new DesCipher(Cipher.DECRYPT_MODE,
				URLDecoder.decode(grades.substring(grades.indexOf("data=") + 5), "utf-8"));
		des.setKey("PLACEHOLDER_3DES_KEY_TWO");
		String data = des.decrypt();
		assertTrue(data, data.startsWith("userName=p_li&userType="));
	}

	private static boolean hasItem(GridView grid, String title) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (title.equals(((AppItem) grid.getAdapter().getItem(i)).getTitle())) {
				return true;
			}
		}
		return false;
	}
}
