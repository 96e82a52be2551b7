package com.valrivel.lbs.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.widget.ListView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The safe areas of a card: the list shows the card's areas from /lbs/v1/bounds/all; deleting one
 * sends its id to /lbs/v1/bounds/del and takes it off the list.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomAreaListActivityTest {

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
	public void listsAndDeletesAreas() throws Exception {
		app.signedInOnMain(AppRunner.SEED_ACCOUNT, AppRunner.SEED_PASSWORD);
		app.start(app.intentFor(CustomAreaListActivity.class.getName()).putExtra("cardid", "29000001"));
		assertNotNull("areas not asked", app.awaitPosted("/lbs/v1/bounds/all", 15000));
		ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) app
				.view("noti_settings_history_listview")).getRefreshableView();
		int headers = list.getHeaderViewsCount();
		assertEquals(2, list.getAdapter().getCount() - headers - list.getFooterViewsCount());

		// the first row shown is the last area of the server's list (家, id 2)
		list.performItemClick(null, headers, headers);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Shadows.shadowOf(menu).clickOnItem(1);
		SchoolServer.Posted del = app.awaitPosted("/lbs/v1/bounds/del", 15000);
		assertNotNull("delete not sent", del);
		assertEquals("2", del.params.get("id"));
		assertEquals(1, list.getAdapter().getCount() - headers - list.getFooterViewsCount());
	}
}
