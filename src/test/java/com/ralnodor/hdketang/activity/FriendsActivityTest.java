package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.entity.Node;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Browse and sync contacts: the refresh button syncs the contacts from the server (joined groups, the
 * teacher's groups, every profile) and the tree shows the teacher's groups; opening a class's parents' group
 * shows its parents, and tapping one opens that person's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest {

	private AppRunner app;

	@Before
	public void setUp() {
		app = new AppRunner(false);
	}

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void syncShowsTheGroupsAndAMemberOpensTheProfile() throws Exception {
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("t_wang", "123456");
		Activity friends = app.start(app.intentFor(".activity.FriendsActivity"));
		int syncsBefore = server.posted("url_joined_groups").size();
		app.press("btn_right2");
		app.settle(2000);
		assertTrue("no sync", server.posted("url_joined_groups").size() > syncsBefore);
		assertTrue(server.posted("url_get_groups_for_teacher").size() > 0);
		assertEquals(app.string("update_contacts_success_tip"), app.lastToast());

		ListView list = (ListView) friends.findViewById(android.R.id.list);
		// the class group of class 1 ("GG", id the class id): its first node is the parents' group
		int group = rowOf(list, "580101");
		assertTrue("group of class 1 not shown", group > 0);
		assertTrue(((Node) list.getAdapter().getItem(group)).getText().endsWith("家长组"));
		list.performItemClick(null, group, group);
		shadowOf(Looper.getMainLooper()).idle();
		app.settle(500);
		int member = rowOf(list, "2001");
		assertTrue("parent 李明家长 not shown to the teacher", member > 0);
		list.performItemClick(null, member, member);
		Activity profile = app.next(3000);
		assertNotNull("profile not opened", profile);
		assertEquals(FriendProfileActivity.class, profile.getClass());
		assertEquals("2001", profile.getIntent().getStringExtra("person_id"));

		// the header's group buttons open the group screens (a teacher's "通讯录" is the students' group);
		// a group screen's search bar opens the search
		View header = list.getAdapter().getView(0, null, list);
		String[][] groups = { { "buttonjiazhangzu", "家长组" }, { "buttonjiaoshizu", "教师组" },
				{ "buttonwodequnzu", "我的群组" }, { "buttontongxunlu", "学生组" } };
		for (String[] g : groups) {
			header.findViewById(friends.getResources().getIdentifier(g[0], "id", AppRunner.PKG)).performClick();
			assertNotNull(g[0], app.next(3000));
			assertEquals(g[1], ((TextView) app.view("title")).getText().toString());
		}
		ListView book = (ListView) app.start(app.intentFor(".activity.FriendsTongXunLuZuActivity"))
				.findViewById(android.R.id.list);   // a parent's "通讯录"
		assertEquals("通讯录", ((TextView) app.view("title")).getText().toString());
		book.getAdapter().getView(0, null, book).performClick();
		assertNotNull(app.next(3000));
		assertEquals("搜索联系人", ((TextView) app.view("title")).getText().toString());
	}

	/** The list row of the node with this value (group id or user id), or -1. */
	static int rowOf(ListView list, String value) throws Exception {
		for (int i = 0; i < 250; i++) { // the list loads in the background: 5 s at most
			for (int r = 0; list.getAdapter() != null && r < list.getAdapter().getCount(); r++) {
				Object item = list.getAdapter().getItem(r);
				if (item instanceof Node && value.equals(((Node) item).getValue())) {
					return r;
				}
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return -1;
	}
}
