package com.ralnodor.hdketang.activity.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.database.HwContentRepository;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Job 35, the parent's homework tabs: the preview-homework tab asks the preview platform (pls_url) for the
 * child's feedback on the preview jobs it holds and keeps the class's progress in hw_content.
 */
@RunWith(RobolectricTestRunner.class)
public class PHWMainActivityTest {

	private static final String JOB = "yx580101101";

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void previewTabFetchesTheChildsFeedback() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("p_li", "123456");
		// a preview job of class 580101 as the push has delivered it
		HWContent preview = new HWContent();
		preview.message_id = "770001";
		preview.batch_id = JOB;
		preview.message_type = 16;
		preview.is_come = 1;
		preview.create_at = "2024-09-02 08:00:00";
		new HwContentRepository().insertWithJson(preview);

		app.start(app.intentFor(".activity.homework.PHWMainActivity").putExtra("message_type", 9));
		app.settle(2500);

		List<SchoolServer.Posted> asked = server.posted("/interface/getCourseJobFkByJobId.do");
		assertFalse("no feedback asked", asked.isEmpty());
		assertEquals(JOB, asked.get(0).params.get("ids"));
		assertEquals("S580101001", asked.get(0).params.get("username"));
		HWContent kept = new HwContentRepository().getByBatchId(JOB);
		assertEquals(2, kept.total_num);
		assertTrue(kept.send_info_json.startsWith("2024-09-02"));

		// the other tabs (online, offline, extension homework) open as well
		ViewPager pager = (ViewPager) app.view("vp_hw_content");
		for (int i = 1; i < pager.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i, false);
			app.settle(300);
		}
		assertEquals(3, pager.getCurrentItem());
	}
}
