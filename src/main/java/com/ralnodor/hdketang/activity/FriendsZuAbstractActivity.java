/*
 * Shared base for the contact group screens: group rows that expand in place to show their
 * members, a search header that opens search with the subclass's user type, and a letter side bar
 * for jumping within an expanded group. LoadGroupsTask calls loadGroups off the main thread and
 * stores the result in groups. toggleGroup rebuilds the visible rows from groups plus the one
 * expanded group's members, and refills adapter.sectionIndex, which onLetterChanged reads to
 * scroll. Positions passed to setSelection add the header count because the search header sits
 * above row 0.
 */
package com.ralnodor.hdketang.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.FriendsTreeAdapter;
import com.ralnodor.hdketang.database.ContactTreeManager;
import com.ralnodor.hdketang.entity.FriendsZhuLiuItem;
import com.ralnodor.hdketang.entity.Node;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.widget.SideBar;
import com.valrivel.common.async.FixedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录中一类分组的列表（家长组、学生组、教师组、我的群组、全部联系人）。分组来自
 * ContactTreeManager.getTree(area)；点分组展开其成员（同一时间只展开一个），点联系人打开资料页。
 * 子类给出 area、标题和搜索时限定的用户类型。
 */
public abstract class FriendsZuAbstractActivity extends FriendsAbstractActivity implements
		SideBar.OnLetterChangedListener {

	private SideBar sideBar;
	private FriendsTreeAdapter adapter;
	private List<Node> groups = new ArrayList<Node>();
	private Node expandedGroup;

	/** ContactTreeManager.getTree 的 area */
	protected abstract int getArea();

	protected abstract String getTitleText();

	/** 搜索页限定的用户类型（FriendsSearchActivity 的 "type"），空串为不限 */
	protected String getSearchType() {
		return "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_friendszhuliu);
		((TextView) findViewById(R.id.title)).setText(getTitleText());
		setupBackButton(this);
		findViewById(R.id.flag_of_updating).setVisibility(View.GONE);
		sideBar = (SideBar) findViewById(R.id.lettersIndexSelectionBar);
		sideBar.setOnTouchingLetterChangedListener(this);
		setSideBarVisible(sideBar, false);

		TextView searchBar = new TextView(this);
		searchBar.setText("搜索");
		searchBar.setGravity(Gravity.CENTER);
		searchBar.setTextColor(Color.GRAY);
		searchBar.setPadding(0, 20, 0, 20);
		bindSearchClick(searchBar, getSearchType());
		// Added before setListAdapter, since older ListView versions reject header views added
		// after an adapter is set.
		getListView().addHeaderView(searchBar);

		adapter = new FriendsTreeAdapter(this);
		setListAdapter(adapter);
		new LoadGroupsTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (sideBar != null) {
			sideBar.reset();
		}
	}

	/**
	 * 本类分组。缓存的通讯录不存在时先从数据库建好（loadAllData 会缓存），成员才能按分组取到。
	 */
	protected List<Node> loadGroups() {
		ContactTreeManager manager = ContactTreeManager.getInstance();
		if (manager.getCachedTree(this) == null) {
			manager.loadAllData(this);
		}
		Node root;
		if (getArea() == 8198) {
			// 全部联系人挂在缓存树的 allNode 上
			Node cached = manager.getCachedTree(this);
			root = cached == null ? null : cached.getAllNode();
		} else {
			root = manager.getTree(this, getArea());
		}
		if (root == null) {
			return null;
		}
		List<Node> list = new ArrayList<Node>();
		List<Node> children = root.getChildren();
		for (int i = 0; i < children.size(); i++) {
			Node group = children.get(i);
			// Each group starts collapsed, and sectionPosition records its index so toggleGroup
			// can scroll to it; groups lacking a row item get a SECTION item so clicks treat them
			// as group headers.
			group.setHidden(true);
			group.setSectionPosition(i);
			if (group.getFriendsZhuLiuItem() == null) {
				FriendsZhuLiuItem item = new FriendsZhuLiuItem();
				item.setType(FriendsZhuLiuItem.SECTION);
				item.setText(group.getText());
				item.setNode(group);
				group.setFriendsZhuLiuItem(item);
			}
			list.add(group);
		}
		return list;
	}

	private class LoadGroupsTask extends FixedAsyncTask<Void, Void, List<Node>> {
		@Override
		protected void onPreExecute() {
			DialogHelper.getInstance().showProgress(FriendsZuAbstractActivity.this,
					getResources().getString(R.string.loadingtip));
		}

		@Override
		protected List<Node> doInBackground(Void... params) {
			try {
				return loadGroups();
			} catch (Exception e) {
				// Any failure while reading the tree becomes null, which onPostExecute reports
				// with the load-error toast.
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Node> result) {
			DialogHelper.getInstance().dismissProgress();
			if (result == null) {
				Toast.makeText(FriendsZuAbstractActivity.this, R.string.loadingerrortip, Toast.LENGTH_SHORT).show();
				return;
			}
			groups = result;
			expandedGroup = null;
			if (groups.size() == 1) {
				// 只有一个分组时直接展开
				toggleGroup(groups.get(0));
			} else {
				showRows(groups);
			}
		}
	}

	private void showRows(List<Node> rows) {
		adapter.setNodes(rows);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 分组成员：分组节点自带成员时用它的，否则按分组 id、类型和角色从 ContactTreeManager 取。
	 */
	private List<Node> membersOf(Node group) {
		// Members already attached to the node win; an unknown group yields an empty list, so
		// expanding it shows only its header row.
		if (!group.getChildren().isEmpty()) {
			return group.getChildren();
		}
		Node groupNode = ContactTreeManager.getInstance().getGroupNode(this, group.getValue(), group.getType(),
				AppConfig.getInstance().getRoleIdByNode(group));
		return groupNode == null ? new ArrayList<Node>() : groupNode.getChildren();
	}

	/** 展开或收起分组；展开时其他分组收起，字母索引按成员中的索引行重建 */
	void toggleGroup(Node group) {
		// Cleared on both paths, so after a collapse the side bar has no targets and letter taps
		// do nothing.
		adapter.sectionIndex.clear();
		// A hidden group means expand; clicking another group while one is open also lands here,
		// and the rebuild collapses the open one.
		if (group.isHidden()) {
			List<Node> rows = new ArrayList<Node>();
			for (int i = 0; i < groups.size(); i++) {
				Node g = groups.get(i);
				rows.add(g);
				if (g == group) {
					g.setHidden(false);
					adapter.sectionIndex.put("first", i);
					List<Node> members = membersOf(g);
					for (int j = 0; j < members.size(); j++) {
						Node m = members.get(j);
						m.setHidden(false);
						rows.add(m);
						if (m.isIskeyindex()) {
							// Row numbers count from the top of rows: groups before the expanded
							// one take 0 to i-1, it takes i, and member j takes i+1+j. Example:
							// group i=2 with 3 members, a letter row first, gives first=2, that
							// letter 3, end=5.
							adapter.sectionIndex.put(m.getText(), i + 1 + j);
						}
					}
					// "end" is the last member row, not the next group.
					adapter.sectionIndex.put("end", i + members.size());
				} else {
					g.setHidden(true);
				}
			}
			expandedGroup = group;
			setSideBarVisible(sideBar, true);
			showRows(rows);
			// sectionPosition equals the group's index, which is also its row here because every
			// group above it is collapsed.
			getListView().setSelection(group.getSectionPosition() + getListView().getHeaderViewsCount());
		} else {
			group.setHidden(true);
			expandedGroup = null;
			setSideBarVisible(sideBar, false);
			showRows(groups);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Object o = l.getItemAtPosition(position);
		// The search header yields no Node, so clicks on it stop here.
		if (!(o instanceof Node)) {
			return;
		}
		Node node = (Node) o;
		FriendsZhuLiuItem item = node.getFriendsZhuLiuItem();
		if (item == null) {
			return;
		}
		// Group headers toggle and contact rows open the profile; any other item type is ignored.
		if (item.getType() == FriendsZhuLiuItem.SECTION) {
			toggleGroup(node);
		} else if (item.getType() == FriendsZhuLiuItem.ITEM) {
			Intent intent = new Intent(this, FriendProfileActivity.class);
			intent.putExtra("person_id", node.getValue());
			startActivity(intent);
		}
	}

	@Override
	public void onLetterChanged(String s, int position) {
		Integer row;
		// The arrow jumps to the expanded group's header and # to its last member; other letters
		// use their own entries, and a letter with no entry leaves the list where it is.
		if ("↑".equals(s)) {
			row = adapter.sectionIndex.get("first");
		} else if ("#".equals(s)) {
			row = adapter.sectionIndex.get("end");
		} else {
			row = adapter.sectionIndex.get(s);
		}
		if (row != null && row >= 0) {
			getListView().setSelection(row + getListView().getHeaderViewsCount());
		}
	}
}
