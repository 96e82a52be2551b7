/*
 * Tests the 我 tab (SettingActivity), each signed in through AppRunner against the server from
 * AppRunner.server(), which records every post so a test can assert on it. The parent tests
 * confirm a dialog and walk the area, school and class choosers, checking what was posted and what
 * the tab shows afterwards. The teacher test drops a class in ClassListModifyActivity and adds it
 * back through the class chooser. The last test checks the addresses the help and customer-service
 * rows open in UXinPublicWebActivity and fetches those pages. Returning to the tab is replayed by
 * hand: the kept controller restarts, the chooser's result goes to onActivityResult, then the
 * controller resumes.
 */
package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.valrivel.register.entity.GradeInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The "我" tab: a parent moves the child to another class of the school (transfer dialog, class
 * chooser, the school server moves the student, the tab shows the new class and the contacts are synced);
 * the help page on cms_url and the online customer service page on api_url.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private static final String SETTING = AppRunner.PKG + ".activity.SettingActivity";
	/**
	 * Full class name that isOn compares against for the web screen both help rows open.
	 */
	private static final String WEB = AppRunner.PKG + ".activity.UXinPublicWebActivity";

	private AppRunner app;
	/**
	 * Kept from setUp so tests can count the posts it recorded by name.
	 */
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

	/** The controller of the activity on screen (AppRunner keeps it), to bring that screen back later. */
	private ActivityController<?> controllerOnScreen() throws Exception {
		// AppRunner keeps only the last started activity's controller, so this must run right
		// after the start it is meant to capture.
		Field f = AppRunner.class.getDeclaredField("controller");
		f.setAccessible(true);
		return (ActivityController<?>) f.get(app);
	}

	@Test
	public void parentMovesTheChildToAnotherClass() throws Exception {
		app.signedInOnMain("p_li", "123456");
		Activity setting = app.start(app.intentFor(".activity.SettingActivity"));
		ActivityController<?> settingScreen = controllerOnScreen();
		app.settle(1500);
		TextView classText = (TextView) app.view("tv_content_myclass");
		assertEquals("一年级(1)班", classText.getText().toString());

		app.press("rl_my_class");
		// For a parent the class row first asks for confirmation; pressing the dialog's positive
		// button leads on to the class chooser.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull(app.next(15000));
		assertTrue(app.isOn("com.valrivel.register.activity.SelectClassActivity"));
		app.settle(1500);
		ListView classes = (ListView) app.view("lv_child");
		// Stays -1 if no row has class id 580102; with several matches the last index wins.
		int target = -1;
		for (int i = 0; i < classes.getAdapter().getCount(); i++) {
			if ("580102".equals(((GradeInfo.ClassInfo) classes.getAdapter().getItem(i)).classId)) {
				target = i;
			}
		}
		assertTrue("class 2 not offered", target >= 0);
		// A null view and id 0 are enough here, since the chooser selects by position.
		classes.performItemClick(null, target, 0);
		app.press("btn_right");
		app.settle(1500);
		// The chooser finishing shows the choice was accepted; otherwise the last toast goes into
		// the failure message.
		assertTrue("chooser still open: " + app.lastToast(), app.current().isFinishing());
		List<SchoolServer.Posted> moved = server.posted("url_tms_modifyStudentClass");
		assertEquals(1, moved.size());
		// the student is named by the number the school server gave at sign-in
		assertEquals("S580101001", moved.get(0).params.get("studentAccount"));

		// back on the tab: it syncs the contacts and shows the class the school server now has
		int synced = server.posted(SchoolServer.JOINED_GROUPS).size();
		// The result the chooser set on finishing; it must carry selected=true for the tab to act
		// on it.
		Intent result = shadowOf(app.current()).getResultIntent();
		assertTrue(result.getBooleanExtra("selected", false));
		// Order follows Android's return from a started activity: restart, deliver the result,
		// then resume.
		settingScreen.restart();
		((SettingActivity) setting).onActivityResult(0, 0, result);
		settingScreen.resume();
		app.settle(2500);
		assertTrue(server.posted(SchoolServer.JOINED_GROUPS).size() > synced);
		// classText is the view read at the start, so the tab must update that same view in place
		// from 一年级(1)班 to 一年级(2)班.
		assertEquals("一年级(2)班", classText.getText().toString());
	}

	/** The first list on screen whose adapter holds items of the given type, or null. */
	private static ListView listOf(android.view.View v, Class<?> itemType) {
		// Only a shown list with at least one item counts, because item 0 is what decides the
		// type; the search is depth-first in child order.
		if (v instanceof ListView && v.isShown()) {
			ListView l = (ListView) v;
			if (l.getAdapter() != null && l.getAdapter().getCount() > 0 && itemType.isInstance(l.getAdapter().getItem(0))) {
				return l;
			}
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				ListView found = listOf(g.getChildAt(i), itemType);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void parentPicksTheSchoolThroughTheAreaAndSchoolLists() throws Exception {
		app.signedInOnMain("p_li", "123456");
		app.start(app.intentFor(".activity.SettingActivity"));
		app.settle(1500);
		app.press("rl_my_school");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull(app.next(15000));
		assertTrue(app.isOn("com.valrivel.register.activity.SelectCityActivity"));
		app.settle(1500);
		ListView areas = (ListView) app.view("lv_child");
		// The area chooser offers exactly one parent entry and one area under it.
		assertEquals(1, ((ListView) app.view("lv_parent")).getAdapter().getCount());
		assertEquals(1, areas.getAdapter().getCount());
		areas.performItemClick(null, 0, 0);
		app.press("btn_right");
		assertNotNull(app.next(15000));
		assertTrue(app.isOn("com.valrivel.register.activity.SelectSchoolActivity"));
		app.settle(2000);
		// one request per stage; the seed's school is a primary school of the chosen district
		assertEquals(3, server.posted("url_registe_querySchool").size());
		// The school list is found by the type of its items rather than by a view id.
		ListView schools = listOf(app.current().getWindow().getDecorView(), com.valrivel.register.entity.School.class);
		assertNotNull("no school listed", schools);
		assertEquals("示范实验小学",
				((com.valrivel.register.entity.School) schools.getAdapter().getItem(0)).schoolName);
		schools.performItemClick(null, 0, 0);
		app.press("btn_right");
		assertNotNull(app.next(15000));
		assertTrue(app.isOn("com.valrivel.register.activity.SelectClassActivity"));
		// The chosen school's id 5801 is passed on to the class chooser as school_id.
		assertEquals("5801", app.current().getIntent().getStringExtra("school_id"));
		app.settle(1500);
		// That school offers two classes.
		assertEquals(2, ((ListView) app.view("lv_child")).getAdapter().getCount());
	}

	@Test
	public void teacherDropsAClassAndAddsItBack() throws Exception {
		app.signedInOnMain("t_wang", "123456");
		app.start(app.intentFor(".activity.SettingActivity"));
		app.settle(1500);
		app.press("rl_my_class");
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.ClassListModifyActivity"));
		ClassListModifyActivity list = (ClassListModifyActivity) app.current();
		ListView classes = (ListView) app.view("swipe_listview");
		assertEquals(2, classes.getAdapter().getCount());
		// The adapter order is not fixed, so second is whichever of positions 0 and 1 holds class
		// 580102.
		int second = "580102".equals(((com.ralnodor.hdketang.entity.SSOClassInfo) classes.getAdapter().getItem(0)).classId)
				? 0 : 1;

		// Calls the activity's swipe-menu handler directly for that row, with no menu object and
		// index 0.
		list.onMenuItemClick(second, null, 0);
		app.settle(2000);
		List<SchoolServer.Posted> dropped = server.posted("url_tms_modifyTeacherClass");
		assertEquals(1, dropped.size());
		// The drop is posted with operType D and the dropped class's id.
		assertEquals("D", dropped.get(0).params.get("operType"));
		assertEquals("580102", dropped.get(0).params.get("class_id"));
		// The list shrinks in place to the one remaining class, 580101.
		assertEquals(1, classes.getAdapter().getCount());
		assertEquals("580101", ((com.ralnodor.hdketang.entity.SSOClassInfo) classes.getAdapter().getItem(0)).classId);

		// After the drop, the save button leads to the class chooser whose lv_child list offers
		// classes to add.
		app.press("save_btn_right");
		assertNotNull(app.next(15000));
		app.settle(1500);
		ListView offered = (ListView) app.view("lv_child");
		// Every row with class 580102 is clicked, so the class just dropped is selected again.
		for (int i = 0; i < offered.getAdapter().getCount(); i++) {
			if ("580102".equals(((GradeInfo.ClassInfo) offered.getAdapter().getItem(i)).classId)) {
				offered.performItemClick(null, i, 0);
			}
		}
		app.press("btn_right");
		app.settle(1500);
		assertTrue("chooser still open: " + app.lastToast(), app.current().isFinishing());
		List<SchoolServer.Posted> added = server.posted("url_tms_modifyTeacherClass");
		// Posts accumulate, so index 1 is the add that follows the drop at index 0.
		assertEquals(2, added.size());
		assertEquals("A", added.get(1).params.get("operType"));
		assertEquals("580102", added.get(1).params.get("class_id"));
	}

	@Test
	public void helpAndCustomerServicePagesOpenOnTheSchoolHosts() throws Exception {
		app.signedInOnMain("t_wang", "123456");
		app.start(app.intentFor(".activity.SettingActivity"));
		app.press("about_layout");
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(WEB));
		Uri help = Uri.parse(app.current().getIntent().getStringExtra("url"));
		// getAuthority includes the port, so host and port of the help page are checked together.
		assertEquals("127.0.0.1:" + server.getPort(), help.getAuthority());
		assertEquals("/cms/uxin/help.html", help.getPath());
		assertEquals("t_wang", help.getQueryParameter("username"));
		assertEquals("13800000001", help.getQueryParameter("tel"));
		// Fetches the address the WebView was given, so the page content itself can be checked.
		String helpPage = AppRunner.fetch(webViewUrl());
		assertTrue(helpPage, helpPage.contains("t_wang") && helpPage.contains("示范区"));

		// SettingActivity is started again to reach the second row from the tab.
		app.start(app.intentFor(".activity.SettingActivity"));
		app.press("qianniukefu_layout");
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(WEB));
		Uri service = Uri.parse(app.current().getIntent().getStringExtra("url"));
		// Only the host is checked for this page, not the port.
		assertEquals("127.0.0.1", service.getHost());
		assertEquals("/static/html/qnkf.html", service.getPath());
		assertEquals("t_wang", service.getQueryParameter("user_name"));
		assertEquals("在线客服", ((TextView) app.view("title")).getText().toString());
		String servicePage = AppRunner.fetch(webViewUrl());
		assertTrue(servicePage, servicePage.contains("t_wang"));
	}

	/** The address the web screen on display loaded. */
	private String webViewUrl() {
		// Reuses the recursive WebView search from SettingMoreActivityTest; the shadow reports the
		// last URL passed to the WebView to load.
		android.webkit.WebView web = SettingMoreActivityTest.findWebView(app.current().getWindow().getDecorView());
		return ((org.robolectric.shadows.ShadowWebView) org.robolectric.shadow.api.Shadow.extract(web)).getLastLoadedUrl();
	}
}
