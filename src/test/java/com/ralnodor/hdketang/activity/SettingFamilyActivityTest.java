package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * The school card's family numbers (亲情号): the card manager opens the numbers of the child's card
 * (three slots for a card of type 2, the parent's mobile in the first), a slot opens the edit screen, and
 * saving sends every filled slot with the new one.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingFamilyActivityTest {

	private AppRunner app;

	@Before
	public void setUp() {
		app = new AppRunner(false);
	}

	@After
	public void tearDown() {
		app.close();
	}

	@Test
	public void showsAndSetsFamilyNumbers() throws Exception {
		ListView list = openFamilyNumbers();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("13900000001", mobileShown(list, 0));

		list.performItemClick(null, 1, 1);
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.FamilyModifyActivity"));
		app.type("et_remark", "爷爷");
		app.type("et_tel", "13911112222");
		app.press("save_btn_right");
		SchoolServer.Posted save = app.awaitPosted("/registe/modifyFamilyNum", 15000);
		assertNotNull("numbers not saved", save);
		assertEquals("29000001", save.params.get("card_no"));
		Map<String, String> byOrder = new HashMap<String, String>();
		JsonArray nums = JsonParser.parseString(save.params.get("family_nums")).getAsJsonArray();
		for (JsonElement e : nums) {
			byOrder.put(e.getAsJsonObject().get("order").getAsString(),
					e.getAsJsonObject().get("parent_mobile").getAsString());
		}
		assertEquals("13900000001", byOrder.get("1"));
		assertEquals("13911112222", byOrder.get("2"));
		assertEquals(2, byOrder.size());
		assertTrue("edit screen still open", app.current().isFinishing());
	}

	@Test
	public void numberRemovedOnTheServerStopsShowingOnReturn() throws Exception {
		ListView list = openFamilyNumbers();
		assertEquals("13900000001", mobileShown(list, 0));
		// The other parent's phone empties the card's numbers; the screen then goes away and comes back.
		AppRunner.postForm(AppRunner.server().urlOf("/registe/modifyFamilyNum"), "card_no=29000001&family_nums=[]");
		android.app.Instrumentation screen = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		screen.callActivityOnPause(app.current());
		screen.callActivityOnResume(app.current());
		long end = System.currentTimeMillis() + 15000;
		while (AppRunner.server().posted("/registe/queryFamilyNum").size() < 2 && System.currentTimeMillis() < end) {
			app.settle(100);
		}
		app.settle(500);
		assertEquals("未设置", mobileShown(list, 0));
	}

	/** Signs the seed parent in and opens 我 → the card manager → the family numbers, once they are asked for. */
	private ListView openFamilyNumbers() throws Exception {
		app.signedInOnMain(AppRunner.SEED_ACCOUNT, AppRunner.SEED_PASSWORD);
		app.start(app.intentFor(".activity.SettingActivity")); // 我
		app.press("stucard_layout");
		assertNotNull(app.next(15000));
		app.settle(500);
		app.press("set_family_layout");
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.SettingFamilyActivity"));
		SchoolServer.Posted query = app.awaitPosted("/registe/queryFamilyNum", 15000);
		assertNotNull("numbers not asked", query);
		return (ListView) app.view("list_view");
	}

	private String mobileShown(ListView list, int row) {
		return ((android.widget.TextView) list.getAdapter().getView(row, null, list).findViewById(
				app.current().getResources().getIdentifier("tv_mobile", "id", AppRunner.PKG))).getText().toString();
	}
}
