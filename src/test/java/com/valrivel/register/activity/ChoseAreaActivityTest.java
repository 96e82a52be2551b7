package com.valrivel.register.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.util.AppConfig;
import com.valrivel.register.cache.DomainCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Picking the service area at registration: the areas come from the domain list, going on without one
 * is refused, and the picked one is saved with its hosts before the registration kinds open.
 */
@RunWith(RobolectricTestRunner.class)
public class ChoseAreaActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void pickedAreaIsSavedWithItsHosts() throws Exception {
		AppRunner.server();
		app = new AppRunner(false);
		app.start(app.intentFor(ChoseAreaActivity.class.getName()));
		app.settle(1500);
		GridView areas = (GridView) app.view("gridViewMember");
		assertEquals(1, areas.getAdapter().getCount());

		app.press("btn_right");
		assertEquals(app.string("registerchoseareaisnulltip"), app.lastToast());

		areas.performItemClick(null, 0, 0);
		app.press("btn_right");
		assertTrue(app.next(3000) instanceof ChoseBusinessActivity);
		assertEquals("58.", DomainCache.getInstance().getDomain(app.current()).getAreaCode());
		assertTrue(AppConfig.backupHost, AppConfig.backupHost.startsWith("http://127.0.0.1"));
	}
}
