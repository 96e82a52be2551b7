/*
 * Shows a multi-select list of a group chat's members and returns the checked ones to the caller.
 * Members come first from the locally stored group, when toIntOrDefault gives a non-negative id.
 * The server copy then replaces them when it arrives. Both sources pass through showMembers, which
 * filters out the current user, already mentioned ids and duplicates into the members list. The
 * adapter rows are built from members in the same order, so a checked list position is also an
 * index into members, which returnSelection relies on.
 */
package com.ralnodor.hdketang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.api.group.GroupApi;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.FriendGroup;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.UserDbUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 群聊中 @ 人：列出群成员（不含自己和已 @ 的人），可多选。
 * 输入: "Group_id" 群 id；"selected" 已 @ 的人的 id，以空格分隔。
 * 结果: "cid" 选中的 id、"name" 对应的 "@姓名"，都以空格分隔且以空格结尾，两者按位置对应
 * （聊天页把 name 插入输入框并替换掉刚输入的 @，cid 接在已有 id 之后）。
 */
public class AtPersonActivity extends FriendsAbstractActivity {

	private final List<Friend> members = new ArrayList<Friend>();
	private ArrayAdapter<String> adapter;
	private String groupId;
	private Set<String> alreadySelected = new HashSet<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_friendszhuliu);
		groupId = getIntent().getStringExtra("Group_id");
		String selected = getIntent().getStringExtra("selected");
		if (!TextUtils.isEmpty(selected)) {
			// Splitting on runs of spaces after trimming turns " 11  22 " into 11 and 22; an
			// all-space extra leaves one empty string, which matches nothing because empty ids are
			// skipped anyway.
			alreadySelected.addAll(Arrays.asList(selected.trim().split(" +")));
		}

		((TextView) findViewById(R.id.title)).setText("选择提醒的人");
		setupBackButton(this);
		findViewById(R.id.flag_of_updating).setVisibility(View.GONE);
		findViewById(R.id.lettersIndexSelectionBar).setVisibility(View.GONE);
		Button confirm = (Button) findViewById(R.id.btn_right2);
		confirm.setText("确定");
		confirm.setVisibility(View.VISIBLE);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnSelection();
			}
		});

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice,
				new ArrayList<String>());
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		setListAdapter(adapter);

		// 先显示本地保存的群成员，再用服务器上的成员刷新
		int localGroupId = DateUtil2.toIntOrDefault(groupId, -1);
		if (localGroupId >= 0) {
			showMembers(new FriendDao().queryGroupMembers(this, localGroupId));
		}
		loadMembersFromServer();
	}

	private void loadMembersFromServer() {
		if (TextUtils.isEmpty(groupId)) {
			return;
		}
		GroupApi.fetchGroup(this, groupId, new Response.Listener<FriendGroup>() {
			@Override
			public void onResponse(FriendGroup response) {
				// An empty or failed server list keeps the locally loaded members instead of
				// wiping them.
				if (response != null && response.getFriends() != null && !response.getFriends().isEmpty()) {
					showMembers(response.getFriends());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The load error is shown only when the local list gave nothing to pick from.
				if (members.isEmpty()) {
					Toast.makeText(AtPersonActivity.this, R.string.loadingerrortip, Toast.LENGTH_SHORT).show();
				}
			}
		}, null);
	}

	/** 成员列表：去掉自己、已 @ 的人和重复的人 */
	void showMembers(List<Friend> friends) {
		User me = UserDbUtil.getCurrentUser(this);
		String myId = me == null ? null : me.getUserId();
		members.clear();
		Set<String> seen = new HashSet<String>();
		if (friends != null) {
			for (Friend f : friends) {
				String id = f.getUserId();
				if (TextUtils.isEmpty(id) || id.equals(myId) || alreadySelected.contains(id) || !seen.add(id)) {
					continue;
				}
				members.add(f);
			}
		}
		// Choices are stored by position, so they are cleared before the rows change; otherwise a
		// check would move onto whoever lands at that position in the refreshed list.
		getListView().clearChoices();
		adapter.clear();
		for (Friend f : members) {
			adapter.add(f.getRealName());
		}
		adapter.notifyDataSetChanged();
	}

	void returnSelection() {
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		StringBuilder ids = new StringBuilder();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < members.size(); i++) {
			// Example: members A (id 11) and C (id 33) checked at positions 0 and 2 give cid "11
			// 33 " and name "@A @C ".
			if (checked != null && checked.get(i)) {
				Friend f = members.get(i);
				ids.append(f.getUserId()).append(' ');
				names.append('@').append(f.getRealName()).append(' ');
			}
		}
		// With nothing checked the screen closes without setResult, so the caller receives the
		// default cancelled result.
		if (ids.length() == 0) {
			finish();
			return;
		}
		Intent data = new Intent();
		data.putExtra("cid", ids.toString());
		data.putExtra("name", names.toString());
		setResult(RESULT_OK, data);
		finish();
	}
}
