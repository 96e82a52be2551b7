package com.ralnodor.hdketang.activity.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.activity.SettingMoreActivityTest;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Daily recommendations (type 5): the school recommends a cloud resource of class 580101 to the class
 * (the school's own send on the server); p_li's app pulls it at sign-in and shows it under "最新" by its title,
 * and a tap opens the resource (its file, which the server serves) in RecommendDetail. A teacher's recommendation
 * (type 11) opens through the resource's description (ResourceOpener, /resource/getResourceByRcode).
 */
@RunWith(RobolectricTestRunner.class)
public class ExpertRecommendTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	/** The school recommends one of t_wang's cloud resources to class 580101 (as a message of the given type). */
	public static String recommend(SchoolServer server, int type, String title) throws Exception {
		return AppRunner.postForm(server.urlOf("/recommend/send"), "class_id=580101&message_type=" + type
				+ "&title=" + java.net.URLEncoder.encode(title, "UTF-8"));
	}

	@Test
	public void recommendationShowsAndOpens() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		recommend(server, 5, "语文第一单元课件说明");
		recommend(server, 11, "语文第一单元教案");
		app.signedInOnMain("p_li", "123456");
		app.settle(2000);

		app.start(app.intentFor(".activity.messages.ExpertRecommend").putExtra("message_type", 5));
		app.settle(1000);
		assertTrue(app.screenText(), app.screenText().contains("语文第一单元课件说明"));

		ListView list = ((PullToRefreshListView) app.view("lv_ptr")).getRefreshableView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Message) {
				list.getAdapter().getView(i, null, list).performClick();
				break;
			}
		}
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.RecommendDetail"));
		android.webkit.WebView web = SettingMoreActivityTest.findWebView(app.current().getWindow().getDecorView());
		String page = org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl();
		assertTrue(AppRunner.fetch(page).contains("<h1>语文第一单元课件说明</h1>"));

		app.start(app.intentFor(".activity.TeacherRecommand").putExtra("message_type", 11));
		app.settle(1000);
		ListView teacher = ((PullToRefreshListView) app.view("msg_list")).getRefreshableView();
		teacher.getAdapter().getView(teacher.getHeaderViewsCount(), null, teacher).performClick();
		android.content.Intent view = null; // the document goes to the device's viewer
		for (int i = 0; i < 50 && view == null; i++) {
			app.settle(200);
			view = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull("the resource did not open: " + app.lastToast(), view);
		assertEquals(android.content.Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString(), view.getDataString().contains("file.txt?rcode="));
	}
}
