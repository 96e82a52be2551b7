package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.entity.SnSchool;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.ralnodor.hdketang.util.UserDbUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * School accounts: the recommended accounts show, a search finds one by name, its profile follows it
 * (url_schoolno_setAttentionSchoolNo) and opens its message list, where what the account then sends shows (push 117,
 * url_get_sendrecord); the followed account leaves the recommended list.
 */
@RunWith(RobolectricTestRunner.class)
public class SchoolNoSearchActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void searchFollowAndLeaveTheRecommendations() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("p_li", "123456");
		app.start(app.intentFor(".activity.SchoolNoSearchActivity"));
		app.settle(1500);
		assertTrue(listed().toString(), listed().contains("示范实验小学") && listed().contains("示范区教育局"));

		app.type("editTextSearch", "教育局");
		app.press("btnSearch");
		app.settle(1500);
		assertEquals("教育局", server.posted("url_schoolno_searchSchoolNo").get(0).params.get("key"));
		assertEquals(java.util.Arrays.asList("示范区教育局"), listed());

		tapSchool("示范区教育局");
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.SchoolNoDetailActivity"));
		android.app.Activity detail = app.current();
		app.press("guanzhu_layout");
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.SchoolNoMessageListActivity"));
		List<SchoolServer.Posted> follow = server.posted("url_schoolno_setAttentionSchoolNo");
		assertEquals(1, follow.size());
		assertEquals("58", follow.get(0).params.get("schoolId"));
		assertEquals("1", follow.get(0).params.get("isAttention"));
		// the profile's history entry opens the account's page in the common web screen
		detail.findViewById(com.ralnodor.hdketang.R.id.lookhistory_layout).performClick();
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.CommonWebActivity"));
		assertEquals("示范区教育局", ((android.widget.TextView) app.view("title")).getText().toString());
		// the followed accounts, as a school-account message in the chat list opens them
		app.start(app.intentFor(".activity.SchoolNoAttentionListActivity").putExtra("message_type", 17)
				.putExtra("sender_id", "58"));
		app.settle(1500);
		assertTrue(listed().toString(), listed().contains("示范区教育局"));
		ListView schools = ((PullToRefreshListView) app.view("msg_list")).getRefreshableView();
		Object shown = schools.getItemAtPosition(rowOf("示范区教育局"));
		// the account sends (the school's own send): the server pushes notify 117, the app pulls url_get_sendrecord,
		// the open list reloads its rows and the account's message list shows it
		int pulls = server.posted("url_get_sendrecord").size();
		AppRunner.postForm(server.urlOf("/schoolno/send"), "schoolId=58&content=" + java.net.URLEncoder.encode("下周起冬季作息", "UTF-8"));
		app.awaitPushed(() -> server.posted("url_get_sendrecord").size() > pulls);
		app.settle(1000);
		assertTrue("the open list not told of the message", shown != schools.getItemAtPosition(rowOf("示范区教育局")));
		tapSchool("示范区教育局");
		assertNotNull(app.next(15000));
		app.settle(1000);
		assertTrue(app.screenText(), app.screenText().contains("下周起冬季作息"));

		app.start(app.intentFor(".activity.SchoolNoSearchActivity"));
		app.settle(1500);
		assertEquals(java.util.Arrays.asList("示范实验小学"), listed());
	}

	/** Without a connection the followed accounts still show: the phone's copy from the last fetch. */
	@Test
	public void followedAccountsShowWithoutAConnection() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("p_li", "123456");
		AppRunner.postForm(server.urlOf("url_schoolno_setAttentionSchoolNo"), "userId=2001&schoolId=58&isAttention=1");
		app.start(app.intentFor(".activity.SchoolNoAttentionListActivity"));
		app.settle(1500);
		assertEquals(java.util.Arrays.asList("示范区教育局"), listed());
		// the connection is lost: nothing answers at the app's server address any more
		User user = UserDbUtil.getCurrentUser(app.current());
		user.getDomain().setApi_url("http://127.0.0.1:1");
		UserDbUtil.updateUser(app.current(), user);
		app.start(app.intentFor(".activity.SchoolNoAttentionListActivity"));
		app.settle(1500);
		assertEquals(java.util.Arrays.asList("示范区教育局"), listed());
	}

	/** The accounts in the list on screen, in order. */
	private List<String> listed() {
		ListView list = ((PullToRefreshListView) app.view("msg_list")).getRefreshableView();
		List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof SnSchool) {
				names.add(((SnSchool) list.getItemAtPosition(i)).getSchoolName());
			}
		}
		return names;
	}

	private void tapSchool(String name) {
		ListView list = ((PullToRefreshListView) app.view("msg_list")).getRefreshableView();
		int i = rowOf(name);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** The account's row in the list on screen (each reload of the list reads the rows anew). */
	private int rowOf(String name) {
		ListView list = ((PullToRefreshListView) app.view("msg_list")).getRefreshableView();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof SnSchool && name.equals(((SnSchool) item).getSchoolName())) {
				return i;
			}
		}
		throw new IllegalStateException("no " + name + " in the list");
	}
}
