package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.api.favorite.FavoriteService;
import com.ralnodor.hdketang.database.FavoritesDao;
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
 * Job 16, favorites: the local tab lists what was saved on this device; the online tab (teachers) loads the
 * first page of the user's favorites from the school server, and a long press deletes one there and from
 * the list.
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
	public void localAndOnlineFavoritesAreListedAndOnlineOnesDeleted() throws Exception {
		app.signedInOnMain("t_wang", "123456");
		Favorites saved = new Favorites();
		saved.title = "春晓 朗读";
		saved.app_type = 1;
		new FavoritesDao(RuntimeEnvironment.getApplication()).saveFavorite(saved);

		app.start(app.intentFor(".activity.SettingActivity"));
		app.press("collection_manager_layout");
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.FavoritesActivity"));
		app.settle(500);
		ListView list = (ListView) app.view("list_view");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("春晓 朗读", ((Favorites) list.getAdapter().getItem(0)).title);

		app.press("tv_online_fav");
		app.settle(1500);
		List<SchoolServer.Posted> asked = server.posted(FavoriteService.PATH_FAVORITE_LIST);
		assertEquals(1, asked.size());
		assertEquals("t_wang", asked.get(0).params.get("user_name"));
		assertEquals("1", asked.get(0).params.get("page"));
		assertEquals(10, list.getAdapter().getCount());

		FavoriteOnline first = (FavoriteOnline) list.getAdapter().getItem(0);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle(1500);
		List<SchoolServer.Posted> deleted = server.posted(FavoriteService.PATH_FAVORITE_DELETE);
		assertEquals(1, deleted.size());
		assertEquals(first.getId(), deleted.get(0).params.get("favorite_id"));
		assertEquals("删除成功", app.lastToast());
		assertEquals(9, list.getAdapter().getCount());
		assertTrue(!first.getId().equals(((FavoriteOnline) list.getAdapter().getItem(0)).getId()));
	}
}
