/*
 * Searches the local contact tree as the user types and lists the matches under letter headers.
 * Edits, the search button and the clear button all go through search, which bumps searchSeq and
 * then either empties the list or starts a SearchTask. The task calls searchRows off the main
 * thread and applies its rows only if its sequence number is still the latest. searchRows gives
 * index rows their letter as data and gives contact rows a Friend from FriendDao. Only rows whose
 * data is a Friend open the profile screen.
 */
package com.ralnodor.hdketang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.ActivityRegistry;
import com.ralnodor.hdketang.adapter.FriendsTreeAdapter;
import com.ralnodor.hdketang.database.ContactTreeManager;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.FriendsZhuLiuItem;
import com.ralnodor.hdketang.entity.Node;
import com.valrivel.common.async.FixedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人搜索：按姓名或拼音首字母查本地通讯录（不含自己），"type" 限定用户类型（空为不限）。
 * 结果按字母分段，点联系人打开资料页。
 */
public class FriendsSearchActivity extends Activity {

	/**
	 * Kept non-null because it is handed straight to searchFriends; an absent "type" extra becomes
	 * the empty string.
	 */
	private String userType = "";
	private EditText searchEdit;
	private TextView tipView;
	private FriendsTreeAdapter adapter;
	/** 最近一次搜索的序号；先发出的搜索晚到时丢弃其结果 */
	private int searchSeq = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the unregister call in onDestroy, so the registry drops this screen once it
		// is destroyed.
		ActivityRegistry.getInstance().register(this);
		setContentView(R.layout.act_school_no_search);
		String type = getIntent().getStringExtra("type");
		userType = type == null ? "" : type;

		((TextView) findViewById(R.id.title)).setText("搜索联系人");
		findViewById(R.id.tuijian_tip).setVisibility(View.GONE);
		tipView = (TextView) findViewById(R.id.tip);
		tipView.setVisibility(View.GONE);
		searchEdit = (EditText) findViewById(R.id.editTextSearch);
		searchEdit.setHint("姓名或拼音");
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Searching on every change means fast typing starts several tasks; searchSeq
				// decides which one may show its rows.
				search(s.toString().trim());
			}
		});
		findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(searchEdit.getText().toString().trim());
			}
		});
		findViewById(R.id.btnClrSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which runs the empty-keyword branch of
				// search.
				searchEdit.setText("");
			}
		});

		PullToRefreshListView ptr = (PullToRefreshListView) findViewById(R.id.msg_list);
		ptr.setMode(PullToRefreshBase.Mode.DISABLED);
		ListView listView = ptr.getRefreshableView();
		adapter = new FriendsTreeAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object o = parent.getItemAtPosition(position);
				if (o instanceof Node && ((Node) o).getData() instanceof Friend) {
					Intent intent = new Intent(FriendsSearchActivity.this, FriendProfileActivity.class);
					intent.putExtra("person_id", ((Node) o).getValue());
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		ActivityRegistry.getInstance().unregister(this);
		super.onDestroy();
	}

	private void search(String keyword) {
		// Incremented even for an empty keyword, so a task still running when the box is cleared
		// finds its number stale and leaves the list empty.
		searchSeq++;
		if (keyword.length() == 0) {
			adapter.setNodes(null);
			adapter.notifyDataSetChanged();
			tipView.setVisibility(View.GONE);
			return;
		}
		new SearchTask(keyword, searchSeq).execute();
	}

	/**
	 * 查询结果的行：字母索引行的数据为字母，联系人行的数据为 Friend（列表按数据类型显示）。
	 */
	List<Node> searchRows(String keyword) {
		Node root = ContactTreeManager.getInstance().searchFriends(this, keyword, userType);
		FriendDao friendDao = new FriendDao();
		List<Node> rows = new ArrayList<Node>();
		// Row order follows the tree; a contact whose id no longer resolves in FriendDao is
		// dropped, while its letter row stays.
		for (Node node : root.getChildren()) {
			FriendsZhuLiuItem item = node.getFriendsZhuLiuItem();
			if (item != null && item.getType() == FriendsZhuLiuItem.KEYINDEX) {
				// Index rows carry their letter as data so the adapter, which picks the row kind
				// from the data type, draws them as headers.
				node.setData(node.getText());
			} else if (node.getData() == null) {
				Friend friend = friendDao.getFriendById(this, node.getValue());
				if (friend == null) {
					continue;
				}
				node.setData(friend);
			}
			rows.add(node);
		}
		return rows;
	}

	private class SearchTask extends FixedAsyncTask<Void, Void, List<Node>> {
		private final String keyword;
		private final int seq;

		SearchTask(String keyword, int seq) {
			this.keyword = keyword;
			this.seq = seq;
		}

		@Override
		protected List<Node> doInBackground(Void... params) {
			return searchRows(keyword);
		}

		@Override
		protected void onPostExecute(List<Node> rows) {
			// Example: typing "a" then "ab" starts tasks 1 and 2; if task 1 finishes last, 1
			// differs from searchSeq 2 and its rows are ignored.
			if (seq != searchSeq) {
				return;
			}
			adapter.setNodes(rows);
			adapter.notifyDataSetChanged();
			boolean hasFriend = false;
			for (Node row : rows) {
				if (row.getData() instanceof Friend) {
					hasFriend = true;
					break;
				}
			}
			tipView.setText("没有找到相关联系人");
			// Letter rows alone do not count as a hit, so the tip appears whenever no contact row
			// made it through.
			tipView.setVisibility(hasFriend ? View.GONE : View.VISIBLE);
		}
	}
}
