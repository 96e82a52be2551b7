/*
 * Runs the recipient picker under Robolectric against a contact tree the test builds itself. setUp
 * stores u1 as the signed-in user and puts the tree in the application cache, which both tests
 * share. startPicker launches the picker and waits for rows, and clickRow clicks rows by node
 * value. Each test then presses btn_right2 and reads the result and the cache's "select_info"
 * entry.
 */
package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.FriendGroup;
import com.ralnodor.hdketang.entity.FriendsZhuLiuItem;
import com.ralnodor.hdketang.entity.Node;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.UserDbUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collection;
import java.util.Map;

/**
 * The group-chat, notice and homework/praise senders: the recipient picker, opened for a result, hands the chosen
 * people back where its callers read them — the application cache under "select_info" (a SelectInfo) with
 * RESULT_OK and non-empty extras — and never counts the signed-in user as a recipient.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupTreeActivityTest {

	/**
	 * Kept as a string and resolved with Class.forName in startPicker, so the picker class is
	 * loaded by name at run time.
	 */
	private static final String GROUP_TREE = AppRunner.PKG + ".activity.GroupTreeActivity";

	/**
	 * The application's own cache map; it is cleared before and after each test so that no
	 * "select_info" from one test carries over into another.
	 */
	private Map<String, Object> cache;

	@Before
	public void setUp() {
		UxinApplication app = (UxinApplication) RuntimeEnvironment.getApplication();
		// u1 is also a member of the tree, so one row is the signed-in user, whom the picker must
		// leave out of the receivers.
		User me = new User();
		me.setUserId("u1");
		me.setRealName("李老师");
		me.setType("2");
		UserDbUtil.saveUser(app, me);
		cache = app.getCache();
		// Clearing first means a "select_info" entry can only come from this test's picker, which
		// nothingCheckedKeepsThePickerOpen depends on.
		cache.clear();
		// startPicker's "contact tree not shown" check expects the list rows to come from this
		// tree.
		cache.put("grouptreekey", contactTree());
	}

	@After
	public void tearDown() {
		if (cache != null) {
			cache.clear();
		}
	}

	/** One class group "g1" (type CG) with the signed-in user u1 and two others, u2 and u3. */
	private static Node contactTree() {
		// The root only holds the class group; the three people hang under that group.
		Node root = new Node("title", "0");
		FriendGroup fg = new FriendGroup();
		fg.setGroupId("g1");
		fg.setGroupName("三年级1班");
		fg.setUserType("CG");
		Node group = new Node("三年级1班", "g1");
		group.setType("CG");
		group.setData(fg);
		group.setParent(root);
		root.add(group);
		addMember(group, "u1", "李老师", "L");
		addMember(group, "u2", "王小明", "W");
		addMember(group, "u3", "王小红", "W");
		// The map key joins the group id and its type: "g1" + "CG" gives "g1CG".
		ArrayMap<String, Node> groups = new ArrayMap<String, Node>();
		groups.put("g1CG", group);
		root.setGroupArrayMap(groups);
		return root;
	}

	/**
	 * Each person node carries a Friend as data, links back to its group and holds a
	 * FriendsZhuLiuItem of type ITEM that points back at the node itself.
	 */
	private static void addMember(Node group, String id, String name, String sort) {
		Friend f = new Friend();
		f.setUserId(id);
		f.setRealName(name);
		f.setSort(sort);
		f.setType("3");
		Node node = new Node(name, id);
		node.setData(f);
		node.setParent(group);
		FriendsZhuLiuItem item = new FriendsZhuLiuItem();
		item.setType(FriendsZhuLiuItem.ITEM);
		item.setNode(node);
		node.setFriendsZhuLiuItem(item);
		group.add(node);
	}

	private Activity startPicker() throws Exception {
		Intent intent = new Intent();
		intent.setClassName(RuntimeEnvironment.getApplication(), GROUP_TREE);
		intent.putExtra("message_type", 6);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(GROUP_TREE);
		// setup() takes the activity through create, start and resume, so its views exist before
		// the list is polled.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		Activity activity = controller.get();
		// buildActivity starts the picker with no caller, so one is set by hand to make it behave
		// as if it had been opened for a result.
		shadowOf(activity).setCallingActivity(new ComponentName(RuntimeEnvironment.getApplication(), "caller"));
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Polls at most 100 times with 20 ms sleeps (about 2 s). Each pass idles the main looper
		// so that work posted from other threads can fill the list.
		for (int i = 0; i < 100 && rowCount(list) == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("contact tree not shown", rowCount(list) > 0);
		return activity;
	}

	private static int rowCount(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// A null adapter counts as 0 rows, and header views are not counted; for example, 5
		// adapter items with 1 header give 4 rows.
		return adapter == null ? 0 : adapter.getCount() - list.getHeaderViewsCount();
	}

	/** Clicks the row holding the node with this value (group or person). */
	private static void clickRow(ListView list, String value) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Node && value.equals(((Node) item).getValue())) {
				// The row is clicked with a null view and with both position and id set to i.
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Fails when no row holds the value, for example a person whose class was never expanded.
		throw new AssertionError("no row " + value);
	}

	@Test
	public void checkedClassComesBackInTheCacheWithoutTheSignedInUser() throws Exception {
		Activity activity = startPicker();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		clickRow(list, "g1");   // expand the class
		clickRow(list, "u1");   // the whole class, the signed-in user included
		clickRow(list, "u2");
		clickRow(list, "u3");

		activity.findViewById(R.id.btn_right2).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertNotNull(result);
		assertNotNull(result.getExtras());
		Object selectInfo = cache.get("select_info");
		assertNotNull(selectInfo);
		// all_receiver_set is read by reflection as a public field of whatever object the picker
		// stored.
		Collection<?> receivers = (Collection<?>) selectInfo.getClass().getField("all_receiver_set").get(selectInfo);
		// Three people were clicked, but only u2 and u3 may count, because u1 is the signed-in
		// user.
		assertEquals(2, receivers.size());
		assertTrue(receivers.contains("u2") && receivers.contains("u3"));
		assertFalse(receivers.contains("u1"));
	}

	@Test
	public void nothingCheckedKeepsThePickerOpen() throws Exception {
		Activity activity = startPicker();

		activity.findViewById(R.id.btn_right2).performClick();

		assertFalse(activity.isFinishing());
		assertEquals("请选择联系人", ShadowToast.getTextOfLatestToast());
		// Since setUp cleared the cache, any entry here would mean the picker stored a selection
		// despite refusing.
		assertFalse(cache.containsKey("select_info"));
	}
}
