package com.valrivel.register.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;
import com.valrivel.register.cache.AccountInfoCache;
import com.valrivel.register.entity.AcountInfo2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 76, an e-card registration whose card was activated before: the page lists the student accounts already
 * bound to the registering mobile (the sso lookup), with their names.
 */
@RunWith(RobolectricTestRunner.class)
public class SuccessActUserActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void listsTheStudentsBoundToTheMobile() throws Exception {
		AppRunner.server();
		app = new AppRunner(false);
		app.launch();
		app.next(15000);
		app.settle(1000); // the sign-in page keeps the area's domain
		AcountInfo2 info = new AcountInfo2();
		info.setRole(AcountInfo2.RoleDefine.student);
		info.setMobile("13900000001"); // p_li's mobile
		AccountInfoCache.getInstance().saveAccountInfo(app.current(), info);

		app.start(app.intentFor(SuccessActUserActivity.class.getName()));
		app.settle(1500);
		ListView list = (ListView) app.view("list_view");
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("s_liming  李明", ((TextView) row).getText().toString());
	}
}
