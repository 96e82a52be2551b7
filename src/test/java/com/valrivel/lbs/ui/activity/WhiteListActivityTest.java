/*
 * Signs in as p_li, adds one number to the card's white list from the edit screen, reloads the
 * list, then deletes that entry through a long press and its confirm dialog. The test reads the
 * last /lbs/v1/setting/friend/update request each time, which carries the whole list.
 */
package com.valrivel.lbs.ui.activity;

import android.content.DialogInterface;
import android.widget.ListView;

import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The white list of allowed callers: a number added on the edit screen goes to the server with the
 * whole list, and the list screen loaded again shows it; deleting it sends the list without it.
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteListActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void addedNumberIsSentWithTheListAndShownAgain() throws Exception {
		SchoolServer server = AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("p_li", "123456");
		LbsCards.reach(app, "nav_settings", "whitelist_set_rl");
		// The list starts empty, so after one add the sent data is that number alone.
		assertEquals(0, ((ListView) app.view("list")).getAdapter().getCount());

		app.press("image_btn_right");
		assertNotNull(app.next(15000));
		app.type("mobile", "13812345678");
		app.press("btn_setting_right2");
		app.settle(1500);
		// With a single entry the whole list is just the added number.
		assertEquals("13812345678", LbsCards.last(server, "/lbs/v1/setting/friend/update").get("data"));
		assertEquals(app.string("whitelist_save_hint"), app.lastToast());

		LbsCards.reach(app, "nav_settings", "whitelist_set_rl");
		ListView list = (ListView) app.view("list");
		assertEquals(1, list.getAdapter().getCount());

		// The listener is called directly with a null view; position 0 is the only entry.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// The delete waits for the positive button of the confirm dialog it opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle(1500);
		// Without its only number the list is sent as the empty string.
		assertEquals("", LbsCards.last(server, "/lbs/v1/setting/friend/update").get("data"));
		// The same adapter shows the removal without the screen being reached again.
		assertEquals(0, list.getAdapter().getCount());
	}
}
