package com.ralnodor.hdketang.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.adapter.FriendAdapter;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.Friend;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageStatic extends BaseActivity implements AdapterView.OnItemClickListener,BaseListAdapter.OnInternalClickListener {

	private TextView titleText,allNumText,noReadNumText;
	private ListView friendListView;
	private int listType;//0发送总用户  1未读取 2已签字  3未签字
	private Set<String> readUserIds = new HashSet<String>();
	private List<Friend> friends = new ArrayList<Friend>();
	private FriendAdapter friendAdapter;
	private FriendDao friendDao;

	/**
	 * Without extras, listType stays 0 and the id set stays empty. A parse error also keeps the
	 * empty set.
	 */
	private void readExtras() {
		if (getIntent() == null || getIntent().getExtras() == null) {
			return;
		}

		Bundle bundle = getIntent().getExtras();
		listType = bundle.getInt("type");
		String readUserIdsStr=bundle.getString("read_info");
		try {
			// Parsed into the runtime class of the field, a HashSet.
			readUserIds = GsonUtil.fromJson(readUserIdsStr,readUserIds.getClass());
		} catch (DataParseError e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The title count is the number of ids received, not the number of friends found locally.
	 */
	private void setupTitle() {
		switch (listType) {
		case 0:
			titleText.setText("发送总用户(" + readUserIds.size() + ")");
			break;
		case 1:
			titleText.setText("未读取用户(" + readUserIds.size() + ")");
			break;
		case 2:
			titleText.setText("已签字用户(" + readUserIds.size() + ")");
			break;
		case 3:
			titleText.setText("未签字用户(" + readUserIds.size() + ")");
			break;
		default:
			break;
		}
		// Must be set before the task starts, since loadFriends uses it in the background.
		friendDao = new FriendDao();
		new LoadFriendsTask().execute(readUserIds);
	}

	private Map<String, Object> getAppCache() {
		return ((UxinApplication) getApplicationContext()).getCache();
	}

	private void initViews() {

	      findViewById(R.id.image_btn_left).setVisibility(View.VISIBLE);	

	      findViewById(R.id.image_btn_left).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
							MessageStatic.this.finish();
						
					}
				});

	      allNumText = (TextView) findViewById(R.id.tv_all_num);
	      
	      noReadNumText = (TextView) findViewById(R.id.tv_no_read_num);
				
				titleText = (TextView) findViewById(R.id.title);
				
				findViewById(R.id.btn_right2).setVisibility(View.GONE);
				
				friendListView = (ListView) findViewById(R.id.list_view);
				
				friendListView.setOnItemClickListener(this);

				friendAdapter = new FriendAdapter(this, friends);
					
				friendAdapter.setOnInViewClickListener(R.id.iv_send_msg, this);
				friendAdapter.setOnInViewClickListener(R.id.iv_phone, this);
					
				friendListView.setAdapter(friendAdapter);

	}

	@Override
	public void OnInternalClick(View v, View parentV, Integer position,Object values) {
		
		Friend friend =(Friend)values;
		
		
		
		// parentV is the inner view registered with the adapter in initViews.
		switch (parentV.getId()) {
		case R.id.iv_send_msg:
			Intent chartIntent =new Intent(getContext(),ChatDetailActivity.class);

			chartIntent.putExtra("receiver_id", friend.getUserId());
			
			this.startActivity(chartIntent);
			break;
		
		case R.id.iv_phone:
			Intent intent = new Intent();
			intent.setAction("android.intent.action.DIAL");
			// ACTION_DIAL only opens the dialer with the number filled in; the user still places
			// the call.
			intent.setData(Uri.parse("tel:" + friend.getMobile()));
			startActivity(intent);
			break;

		default:
			break;
		}
		
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_message_static);
		initViews();
	
		// Order matters: initViews creates titleText and the adapter, and readExtras supplies
		// listType and the ids that setupTitle uses.
		readExtras();
		setupTitle();
		
	}	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Friend friend = friendAdapter.getItem(position);

		Intent intent = new Intent(this, FriendProfileActivity.class);

		intent.putExtra("person_id", friend.getUserId());

		startActivity(intent);
	}
	
	private class LoadFriendsTask extends FixedAsyncTask<Object, Void, List<Friend>> {

		protected List<Friend> loadFriends(Object... params) {

			List<Friend> friends = new ArrayList<Friend>();

			Set<String> messageSet = (Set<String>) params[0];

			// Ids with no matching local friend are skipped, so the list can be shorter than the
			// title count.
			for (String userId : messageSet) {

				Friend friend = friendDao.getFriendById(getContext(),userId);

				if (friend != null)
					friends.add(friend);
			}

			return friends;
		}

		protected void onFriendsLoaded(List<Friend> result) {
			super.onPostExecute(result);

			if (result != null) {
				friendAdapter.addAll(result);
			}
		}


		@Override
		protected List<Friend> doInBackground(Object... params) {
			return loadFriends(params);
		}

		@Override
		protected void onPostExecute(List<Friend> result) {
			onFriendsLoaded(result);
		}
	}

}
