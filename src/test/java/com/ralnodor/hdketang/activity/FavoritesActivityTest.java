/*
 * Runs one favourites flow against the shared server from AppRunner.server() and reads back what
 * the app sent through server.posted(path). It seeds a recommendation and signs in as t_zhao. From
 * the teaching app grid it opens 每日推荐, opens the first recommendation and picks 添加到收藏 from its
 * popup menu. It then reaches FavoritesActivity through Settings. The local tab must hold only
 * that title. The online tab's list, delete and open requests are each matched against a row
 * captured before the action.
 */
package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.activity.messages.ExpertRecommendTest;
import com.ralnodor.hdketang.api.favorite.FavoriteService;
import com.ralnodor.hdketang.api.resource.ResourceOpener;
import com.ralnodor.hdketang.entity.AppItem;
import com.ralnodor.hdketang.entity.FavoriteOnline;
import com.ralnodor.hdketang.entity.Favorites;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * Favorites: t_zhao opens 每日推荐 and favourites a recommendation from its screen (RecommendDetail's 添加到收藏);
 * the local tab lists it; the online tab loads the first page of t_zhao's favorites (the cloud resources) from the
 * school server, a long press deletes one there and from the list, and a tap opens one through its resource
 * description.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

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
	public void aRecommendationIsFavouritedAndOnlineFavoritesAreListedAndDeleted() throws Exception {
		// Seeds the recommendation whose title the local favourites tab must show later.
		ExpertRecommendTest.recommend(server, 5, "语文第一单元课件说明");
		app.signedInOnMain("t_zhao", "123456");
		app.settle(2000);
		app.start(app.intentFor(".activity.TeachingApplistActivity"));
		GridView apps = (GridView) app.view("applist_layout2");
		for (int i = 0; i < apps.getAdapter().getCount(); i++) {
			if ("每日推荐".equals(((AppItem) apps.getAdapter().getItem(i)).getTitle())) {
				// Clicks every grid item titled 每日推荐; if none matches, nothing opens and the
				// assertNotNull below fails.
				apps.performItemClick(null, i, i);
			}
		}
		assertNotNull(app.next(5000));
		app.settle(1000);
		ListView recommended = ((PullToRefreshListView) app.view("lv_ptr")).getRefreshableView();
		// Position getHeaderViewsCount() is the first data row, because the list's adapter counts
		// the pull-to-refresh header views first.
		recommended.getAdapter().getView(recommended.getHeaderViewsCount(), null, recommended).performClick();
		assertNotNull(app.next(15000));
		app.press("btn_right2");
		// The menu opened by btn_right2 is the latest popup window; the children of its content
		// view are scanned for the entry's text.
		ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < menu.getChildCount(); i++) {
			View item = menu.getChildAt(i);
			if (item instanceof TextView && "添加到收藏".equals(((TextView) item).getText().toString())) {
				item.performClick();
			}
		}

		app.start(app.intentFor(".activity.SettingActivity"));
		app.press("collection_manager_layout");
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.FavoritesActivity"));
		app.settle(500);
		ListView list = (ListView) app.view("list_view");
		// Exactly one local favourite: the recommendation added above.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("语文第一单元课件说明", ((Favorites) list.getAdapter().getItem(0)).title);

		app.press("tv_online_fav");
		app.settle(1500);
		List<SchoolServer.Posted> asked = server.posted(FavoriteService.PATH_FAVORITE_LIST);
		assertEquals("t_zhao", asked.get(0).params.get("user_name"));
		// Nine rows are the expected first page of t_zhao's online favourites.
		assertEquals(9, list.getAdapter().getCount());
		// Captured before the delete, because afterwards row 0 holds another favourite.
		FavoriteOnline first = (FavoriteOnline) list.getAdapter().getItem(0);
		// The long-click listener is called directly with a null view; the confirm dialog's
		// positive button then sends the delete.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle(1500);
		assertEquals(first.getId(), server.posted(FavoriteService.PATH_FAVORITE_DELETE).get(0).params.get("favorite_id"));
		// The deleted row is gone from the list, so 9 became 8.
		assertEquals(8, list.getAdapter().getCount());

		// a tap opens the favourite's resource, as the server describes it
		FavoriteOnline tapped = (FavoriteOnline) list.getAdapter().getItem(0);
		list.performItemClick(null, 0, 0);
		app.settle(1500);
		// Opening a favourite first asks the server for the resource by its res id, then starts an
		// activity; the toast text in the failure message helps explain why nothing opened.
		assertEquals(tapped.getResId(), server.posted(ResourceOpener.PATH_RESOURCE_BY_ID).get(0).params.get("res_id"));
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("resource not opened: " + app.lastToast(), opened);
	}
}
