/*
 * Shows a group chat's settings screen: the member grid, the group name, a new-message switch, a
 * save-to-address-book checkbox and a button to leave or dissolve the group. refreshGroupData
 * first loads data from local tables. loadGroupFromServer fetches the group over the network only
 * when no group info is loaded yet, and hands the result to a LocalProcessor for storage. Both
 * paths build the shared members list with the creator first and trailing "add"/"del" placeholder
 * tiles, which the grid click handler treats as commands. Remote calls show a loading dialog;
 * their listeners dismiss it and then copy the outcome into the local database and widgets.
 */
package com.ralnodor.hdketang.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.MemberAdapter;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.api.group.GroupApi;
import com.ralnodor.hdketang.contact.ResourceIdHelper;
import com.ralnodor.hdketang.database.AppDatabase;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.database.GroupDao;
import com.ralnodor.hdketang.database.GroupFriendDao;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.FriendGroup;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.http.listener.LocalProcessor;

import java.util.List;

import org.json.JSONObject;

public class GroupProfileChatInfoActivity extends BaseActivity {

	/**
	 * Values compared in onActivityResult; the rename screen is started with REQUEST_RENAME_GROUP.
	 */
	public static final int REQUEST_RENAME_GROUP = 0;
	public static final int REQUEST_SELECT_MEMBERS = 1;
	private String groupId;
	private String groupName;
	private String currentUserId;
	/**
	 * initViews hands this same Group instance to the adapter, so refreshGroupData refills it in
	 * place. loadGroupFromServer replaces it with a new list and therefore has to call setMembers
	 * again.
	 */
	private Group<Friend> members = new Group<Friend>();
	private MessageDao groupMemberDao;
	private MessageDao groupFriendDao;
	private GroupDao groupDao;
	private Switch newMsgSwitch;
	private ProgressDialog progressDialog;
	/**
	 * Stays null until a load succeeds. refreshGroupData uses null to decide whether to fetch from
	 * the server, and the save, quit and delete handlers read the creator id and save flag from
	 * it.
	 */
	private FriendGroup groupInfo;
	private FriendDao groupTableDao;
	private GridView memberGrid;
	private TextView groupCountView;
	private List<FriendGroup> groupFriends;
	private CheckBox saveCheckBox;
	private Context activityContext;
	/**
	 * When true, a user change of the save checkbox is sent to the server. Error listeners set it
	 * false before reverting the box, so that one revert is swallowed, and the listener then sets
	 * the flag back to true.
	 */
	private boolean ignoreSaveCheckChange = true;
	private MemberAdapter memberAdapter;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {
		case REQUEST_RENAME_GROUP:
			if (data != null) {
				String newName = data.getStringExtra("new_name");
				groupName = newName;
				((TextView) findViewById(R.id.group_name)).setText(newName);
				// Stores the new name locally and returns it to the caller as extra "new_name"
				// with RESULT_OK. A database failure is only printed, and the on-screen name has
				// already changed by then.
				try {
					groupDao.updateGroupName(GroupProfileChatInfoActivity.this, groupId, groupName);
					Intent intent = new Intent(GroupProfileChatInfoActivity.this, GroupProfileChatInfoActivity.class);
					intent.putExtra("new_name", newName);
					setResult(RESULT_OK, intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case REQUEST_SELECT_MEMBERS:
			if (data != null) {
				String isUpdated = data.getStringExtra("state");
				String updateGroupId = data.getStringExtra("group_id");
				// Reloads only when the picker reports state "true" and a non-empty group id; the
				// returned id replaces the current one before the reload.
				if (!TextUtils.isEmpty(isUpdated) && "true".equals(isUpdated) && !TextUtils.isEmpty(updateGroupId)) {
					groupId = updateGroupId;
					refreshGroupData();
				}
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_group_profile_chatinfo);
		activityContext = this;
		// Views, DAOs and the first data load are set up only when the launching intent carries
		// extras; the user lookup and receiver registration run either way.
		if (getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			groupId = bundle.getString("group_id");
			groupName = bundle.getString("group_name");
			Logger.logInfo("groupId=" + groupId + ";groupName=" + groupName);
			groupFriendDao = new MessageDao();
			groupDao = new GroupDao();
			groupMemberDao = new MessageDao();
			groupTableDao = new FriendDao();
			// 找基本的view
			initViews();
		}
		// currentUserId stays null when no current user is stored.
		User currentUser = UserDbUtil.getCurrentUser(this.getContext());
		if (currentUser != null) {
			currentUserId = currentUser.getUserId();
		}

		// Any broadcast with action "broadcastgroupnotify" reloads the screen from the local
		// database; onDestroy unregisters the receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("broadcastgroupnotify");
		registerReceiver(refreshReceiver, filter);
	}

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshGroupData();
		}
	};

	@Override
	public void onDestroy() {
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

	/**
	 * Returns a new list: members whose user id equals createId come first, then the rest, and
	 * each pass keeps the input order. For example, [A, B, C] with creator B gives [B, A, C]. A
	 * member with a null user id throws, and because the exception is swallowed, the list built so
	 * far is returned.
	 */
	private Group<Friend> sortMembersByCreator(Group<Friend> members, String createId) {
		Group<Friend> newMembers = new Group<Friend>();
		try {
			// 排个序
			for (Friend member : members) {
				if (member.getUserId().equals(createId)) {
					newMembers.add(member);
				}
			}
			for (Friend member : members) {
				if (!member.getUserId().equals(createId)) {
					newMembers.add(member);
				}
			}
		} catch (Exception e) {
		}
		return newMembers;
	}

	/**
	 * Asks the server to remove userId from the group. On a non-null response it deletes the local
	 * group-friend row; only if that delete reports success does it show the server's message and
	 * reload the grid. Request errors go to the default error listener.
	 */
	private void removeMember(final String userId) {
		super.showLoadingDialog(getResources().getString(R.string.waiting));
		Response.Listener<CodeMessage> success = new Response.Listener<CodeMessage>() {
			@Override
			public void onResponse(CodeMessage response) {
				dismissLoadingDialog();
				CodeMessage codeMessage = response;
				if (response != null) {
					try {
						GroupFriendDao groupFriendDao = new GroupFriendDao();
						boolean deleteResult = groupFriendDao.removeGroupFriend(GroupProfileChatInfoActivity.this, groupId, userId);
						if (deleteResult) {
							Toast.makeText(GroupProfileChatInfoActivity.this, codeMessage.getMessage(), Toast.LENGTH_SHORT)
									.show();
							refreshGroupData();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		GroupApi.deleteGroupMember(this, groupId, userId, success, getDefaultErrorListener());
	}

	/**
	 * Sends a save or an unsave request according to the new checkbox state, and each success
	 * listener writes the matching flag locally. Failures go to the listeners built by
	 * createSaveErrorListener and createUnsaveErrorListener, which roll the checkbox back.
	 */
	private void updateRemoteSave(final boolean isSaved) {
		super.showLoadingDialog(getResources().getString(R.string.waiting));
		Response.Listener<CodeMessage> saveSuccess = new Response.Listener<CodeMessage>() {
			@Override
			public void onResponse(CodeMessage response) {
				dismissLoadingDialog();
				if (response != null) {
					try {
						updateLocalSave(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		Response.Listener<CodeMessage> unsaveSuccess = new Response.Listener<CodeMessage>() {
			@Override
			public void onResponse(CodeMessage response) {
				dismissLoadingDialog();
				if (response != null) {
					try {
						updateLocalSave(false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		if (!isSaved) {
			GroupApi.removeGroupFromAddressBook(this, groupId, unsaveSuccess, createUnsaveErrorListener());
		} else {
			GroupApi.saveGroupToAddressBook(this, groupId, saveSuccess, createSaveErrorListener());
		}
	}

	/**
	 * Sets the save flag in groupInfo to "1" or "0" and stores it: it inserts a row when none
	 * exists for groupId and updates the row otherwise. groupInfo must already be loaded.
	 */
	private void updateLocalSave(boolean isSaved) {
		GroupDao groupDao = new GroupDao();
		Group row = groupDao.findGroupById(this, groupId);
		if (row == null) {
			if (isSaved)
				groupInfo.setSave("1");
			else
				groupInfo.setSave("0");
			groupDao.insertGroup(this, groupInfo);
		} else {
			if (isSaved)
				groupInfo.setSave("1");
			else
				groupInfo.setSave("0");
			groupDao.updateGroup(this, groupInfo);
		}
	}

	private void setGroupCount(int count) {
		// A zero or negative count leaves the previous label text unchanged.
		if (count > 0) {
			groupCountView.setText(count + "人");
		}
	}

	private void initViews() {
		super.initTitleBar();
		((TextView) findViewById(R.id.title)).setText(R.string.group_member);
		newMsgSwitch = (Switch) findViewById(R.id.switch_new_msg);
		saveCheckBox = (CheckBox) findViewById(R.id.switch_save);
		newMsgSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// 设置是否提示新消息
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// 更新本地配置
				PrefUtil.putBoolean(getContext(), ResourceIdHelper.toResourceIdOne(groupId), isChecked);
			}
		});
		// 群主解散群聊，其他成员退出群聊
		findViewById(R.id.delete_and_exit_btn).setOnClickListener(new View.OnClickListener() {
			private String message;

			@Override
			public void onClick(View v) {
				// Clicks before group info is loaded do nothing. The creator is asked to dissolve
				// the group and everyone else to quit; quitOrDeleteGroup repeats the creator check
				// to pick the request.
				if (groupInfo != null) {
					User currentUser = UserDbUtil.getCurrentUser(GroupProfileChatInfoActivity.this);
					String currentId = currentUser.getUserId();
					if (currentId.equals(groupInfo.getCreatorId())) {
						message = getResources().getString(R.string.qunzudeletegrouptip);
					} else {
						message = getResources().getString(R.string.qunzuquitgrouptip);
					}
					new AlertDialog.Builder(GroupProfileChatInfoActivity.this).setTitle(message)
							.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									quitOrDeleteGroup();
								}
							}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

								}
							}).create().show();
				}
			}
		});
		findViewById(R.id.group_name_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(
						new Intent(GroupProfileChatInfoActivity.this, RenameGroupActivity.class).putExtra("group_id",
								groupId).putExtra("group_name", groupName), REQUEST_RENAME_GROUP);
			}
		});
		// The adapter gets the members field here, which is why later local reloads mutate that
		// list instead of replacing it.
		memberAdapter = new MemberAdapter(this);
		memberGrid = (GridView) findViewById(R.id.gridViewMember);
		memberGrid.setAdapter(memberAdapter);
		memberAdapter.setMembers(members);
		groupCountView = (TextView) findViewById(R.id.group_counts);
		ImageLoader imageLoader = ImageLoader.getInstance();
		memberGrid.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, false));
		memberGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long positions) {
				if (members == null) {
					// items为空时点击头像响应为无效响应
					Logger.logError("数据未加载完毕，无效的点击事件");
					return;
				}
				Friend member = (Friend) parent.getItemAtPosition(position);
				// The "add" placeholder leaves edit mode and opens the contact picker with
				// message_type 10 and the group id.
				if ("add".equals(member.getUserId())) {
					memberAdapter.setEditMode(false);
					memberAdapter.notifyDataSetChanged();
					Bundle args = new Bundle();
					args.putString("title", "选择联系人");
					args.putInt("message_type", 10);
					args.putString("groupId", groupId);
					Intent intent = new Intent(GroupProfileChatInfoActivity.this, GroupTreeActivity.class);
					intent.putExtras(args);
					startActivityForResult(intent, 0);
				} else if ("del".equals(member.getUserId())) {
					if (memberAdapter.isEditMode()) {
						memberAdapter.setEditMode(false);
					} else {
						memberAdapter.setEditMode(true);
					}
					memberAdapter.notifyDataSetChanged();
				} else {
					if (memberAdapter.isEditMode()) {
						// After sorting, position 0 holds the creator whenever the creator is a
						// member, so that tile is skipped.
						if (position > 0) {
							removeMember(member.getUserId());
						}
					} else {
						// 查看该群员好友资料
						if (!currentUserId.equals(member.getUserId())) {
							Intent intent = new Intent((BaseActivity) activityContext, FriendProfileActivity.class);
							if (member != null) {
								intent.putExtra("isFromGroup", true);
								intent.putExtra("person_id", member.getUserId());
								startActivity(intent);
							} else {
								Toast.makeText(GroupProfileChatInfoActivity.this, "获取用户信息出错", Toast.LENGTH_SHORT).show();
							}
						}
					}

				}
			}
		});
		// 长按事件直接消费掉
		memberGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press. loadGroupFromServer removes this
				// listener for anyone who is not the creator.
				return true;
			}
		});
		// The first load runs only after the adapter and grid exist, because refreshGroupData
		// notifies the adapter.
		refreshGroupData();
	}

	// 转义单引号，避免拼接SQL时被注入
	private static String escapeSql(String value) {
		// Doubles each single quote so the id stays inside the quoted SQL literal; for example,
		// a'b becomes a''b.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Rebuilds the screen from local tables: the group row of type CG, then its rows in
	 * t_groupFriend, each resolved to a Friend. Any exception is printed and the rest of the
	 * refresh is skipped.
	 */
	private void refreshGroupData() {
		try {
			dismissLoadingDialog();
			GroupDao groupDao = new GroupDao();
			String groupSql = " where g_id='" + escapeSql(groupId) + "' and group_type='CG'";
			Group<Group> groupSets = groupDao.queryGroups(this, groupSql);
			if (null != groupSets && groupSets.size() > 0) {
				Group group = groupSets.get(0);
				// 组员信息
				GroupFriendDao gfDao = new GroupFriendDao();

				String sql = "select * from t_groupFriend where g_id='" + escapeSql(groupId) + "'";
				AppDatabase sportHandler = AppDatabase.getInstance(this);
				groupFriends = gfDao.toFriendGroups(sportHandler.sqlQueryObjectList(sql));
				if (groupFriends.size() > 0) {
					// The first group-friend row serves as the group's info record, overlaid with
					// the name, save flag and creator taken from the group row.
					groupInfo = groupFriends.get(0);
					groupInfo.setGroupName(group.getGROUPNAME());
					groupInfo.setSave(group.getSave());
					groupInfo.setCreatorId(group.getCREATEID());
					groupInfo.setUserType("CG");
				}
				((TextView) findViewById(R.id.group_name)).setText(group.getGROUPNAME());

				Group<Friend> mbrs = new Group<Friend>();
				for (FriendGroup fg : groupFriends) {
					Friend member = groupTableDao.getFriendById(this, fg.getUserId());
					mbrs.add(member);
				}
				mbrs = this.sortMembersByCreator(mbrs, group.getCREATEID());
				// 群主加个加减人的按钮
				User user = UserDbUtil.getCurrentUser(this);
				// The creator gets both add and del tiles, everyone else only add. These
				// placeholders sit after the real members, so three members viewed by the creator
				// give five tiles.
				if (user.getUserId().equals(group.getCREATEID())) {
					Friend addMember = new Friend();
					addMember.setUserId("add");
					Friend deleteMember = new Friend();
					deleteMember.setUserId("del");
					mbrs.add(addMember);
					mbrs.add(deleteMember);
				} else {
					Friend addMember = new Friend();
					addMember.setUserId("add");
					mbrs.add(addMember);
				}
				// Cleared and refilled in place because the adapter holds this same list.
				members.clear();
				members.addAll(mbrs);
				// 更新界面
				memberAdapter.notifyDataSetChanged();
				// The count comes from the group-friend rows, so placeholder tiles are not
				// included.
				int size = groupFriends.size();
				setGroupCount(size);
			}
			// groupInfo is a field, so once any earlier load has set it, a missing local group no
			// longer triggers a server fetch.
			if (groupInfo == null) { // load from local failed
				loadGroupFromServer();
			} else {// load from local success
				// 检查是否已保存
				String isSaved = groupInfo.getSave();
				final boolean isSave = !TextUtils.isEmpty(isSaved) && "1".equals(isSaved);
				// The listener is detached before setChecked so showing the stored state does not
				// fire a save request. The flag is reset so the next user change is sent.
				saveCheckBox.setOnCheckedChangeListener(null);
				saveCheckBox.setChecked(isSave);
				ignoreSaveCheckChange = true;
				saveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (ignoreSaveCheckChange)
							updateRemoteSave(isChecked);
						else
							ignoreSaveCheckChange = true;
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the group and passes a LocalProcessor whose save2Local stores the group and its
	 * friends through groupDao. The success listener then fills the screen in the same way as the
	 * local path.
	 */
	private void loadGroupFromServer() {
		Response.Listener<FriendGroup> onGroupFetched = new Response.Listener<FriendGroup>() {
			@Override
			public void onResponse(FriendGroup response) {
				dismissLoadingDialog();
				groupInfo = response;
				// The group's own name is shown only when setName is "1"; otherwise a fixed
				// default label is shown.
				if ("1".equals(response.getSetName())) {
					((TextView) findViewById(R.id.group_name)).setText(response.getGroupName());
				} else {
					((TextView) findViewById(R.id.group_name)).setText("群聊");
				}

				// The field now points to a new list, so the adapter has to receive it again
				// through setMembers below.
				members = response.getFriends();

				members = sortMembersByCreator(members, groupInfo.getCreatorId());
				User user = UserDbUtil.getCurrentUser(GroupProfileChatInfoActivity.this);
				if (user.getUserId().equals(groupInfo.getCreatorId())) {
					Friend addMember = new Friend();
					addMember.setUserId("add");
					Friend deleteMember = new Friend();
					deleteMember.setUserId("del");
					members.add(addMember);
					members.add(deleteMember);
				} else {
					Friend addMember = new Friend();
					addMember.setUserId("add");
					members.add(addMember);
				}
				memberAdapter.setMembers(members);
				memberAdapter.notifyDataSetChanged();

				// Only the creator keeps the long-press listener.
				if (!response.getCreatorId().equals(UserDbUtil.getCurrentUser(getContext()).getUserId())) {
					memberGrid.setOnItemLongClickListener(null); // 不是群主，取消长按事件
				}
				// 检查是否已保存
				String isSaved = groupInfo.getSave();
				final boolean isSave = !TextUtils.isEmpty(isSaved) && "1".equals(isSaved);
				saveCheckBox.setOnCheckedChangeListener(null);
				saveCheckBox.setChecked(isSave);
				ignoreSaveCheckChange = true;
				saveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (ignoreSaveCheckChange)
							updateRemoteSave(isChecked);
						else
							ignoreSaveCheckChange = true;
					}
				});
				// Counts the response's own friend list, which the sort copied, so the
				// placeholders appended to members are not counted.
				int grpFriendCount = response.getFriends().size();
				setGroupCount(grpFriendCount);
			}

		};
		LocalProcessor localProcessor = new LocalProcessor() {
			@Override
			public void save2Local(Context context, Object responseData) throws DBError {
				// Casts the response to FriendGroup, the type this fetch returns, and stores the
				// group together with its friends.
				groupDao.saveGroupWithFriends(context, (FriendGroup) responseData);
			}
		};

		showLoadingDialog(R.string.waiting);
		GroupApi.fetchGroup(getContext(), groupId, onGroupFetched, getDefaultErrorListener(), localProcessor);
	}

	/**
	 * Removes the group's type-1 messages, then its member rows, then the group row. An exception
	 * stops at the failing step and is only printed.
	 */
	private void deleteLocalGroupData() {
		try {
			Message getRecentMsg = new Message();
			getRecentMsg.group_id = groupId;
			getRecentMsg.message_type = 1;
			groupMemberDao.deleteMessage(getRecentMsg);
			groupFriendDao.deleteByGroup(GroupProfileChatInfoActivity.this, groupId);
			groupDao.deleteGroup(GroupProfileChatInfoActivity.this, groupId);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The creator dissolves the group with deleteGroup and everyone else leaves with quitGroup. On
	 * a non-null success response, local data is removed and the screen finishes with
	 * ChatDetailActivity.RESULT_FINISH.
	 */
	private void quitOrDeleteGroup() {
		super.showLoadingDialog(getResources().getString(R.string.waiting));
		Response.Listener<CodeMessage> quitSuccess = new Response.Listener<CodeMessage>() {
			@Override
			public void onResponse(CodeMessage response) {
				dismissLoadingDialog();
				CodeMessage codeMessage = response;
				if (response != null) {
					Toast.makeText(GroupProfileChatInfoActivity.this, codeMessage.getMessage(), Toast.LENGTH_SHORT)
							.show();
					deleteLocalGroupData();
					User user = UserDbUtil.getCurrentUser(GroupProfileChatInfoActivity.this);
					if (user.getUserId().equals(groupInfo.getCreatorId())) {
						setResult(ChatDetailActivity.RESULT_FINISH);
					} else {
						setResult(ChatDetailActivity.RESULT_FINISH);
					}
					finish();
				}
			}
		};
		User orQueryUser = UserDbUtil.getCurrentUser(GroupProfileChatInfoActivity.this);
		// Reads the creator from groupInfo, so this runs only after a load has set it, which the
		// button's click handler checks.
		if (orQueryUser.getUserId().equals(groupInfo.getCreatorId())) {
			GroupApi.deleteGroup(this, groupId, quitSuccess, createQuitErrorListener());
		} else {
			GroupApi.quitGroup(this, groupId, quitSuccess, createQuitErrorListener());
		}

	}

	protected Response.ErrorListener createSaveErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dismissLoadingDialog();
				ErrorMessageHelper helper = new ErrorMessageHelper();
				String msgRst = helper.getErrorMessage(getContext(), error);
				showToast(msgRst);
				// Setting the flag false makes the checkbox listener swallow the revert below
				// instead of sending another save request.
				ignoreSaveCheckChange = false;
				saveCheckBox.setChecked(false);
			}
		};
	}

	protected Response.ErrorListener createUnsaveErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				try {
					dismissLoadingDialog();
					// The error body is parsed as JSON with an error.code field. Code "100" is
					// handled as a successful unsave. A body that is not JSON is handled like any
					// other error code.
					String code = errorCode(error);
					if ("100".equals(code)) {
						showToast("操作成功");
						updateLocalSave(false);
					} else {
						ErrorMessageHelper helper = new ErrorMessageHelper();
						String msgRst = helper.getErrorMessage(getContext(), error);
						showToast(msgRst);
						// Without the flag set to false first, reverting to checked would reach
						// the listener and send a new save request.
						ignoreSaveCheckChange = false;
						saveCheckBox.setChecked(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	/** The error.code of a JSON error body, or null when the body is not such JSON. */
	private static String errorCode(VolleyError error) {
		try {
			// Any parse or lookup failure, including a missing error object or code, is caught and
			// returns null.
			return new JSONObject(error.getMessage()).getJSONObject("error").getString("code");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	protected Response.ErrorListener createQuitErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					dismissLoadingDialog();
					String code = errorCode(error);
					// Code "100" is handled like a successful quit: local data is removed and the
					// screen finishes with RESULT_FINISH.
					if ("100".equals(code)) {
						showToast("操作成功");
						deleteLocalGroupData();
						setResult(ChatDetailActivity.RESULT_FINISH);
						finish();
					} else {
						// Other codes only show a toast; the screen stays open and local data is
						// kept.
						ErrorMessageHelper helper = new ErrorMessageHelper();
						String msgRst = helper.getErrorMessage(getContext(), error);
						showToast(msgRst);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Creates the dialog on first use and reuses it afterwards. Each call shows it; back can
	 * cancel it, but a touch outside cannot.
	 */
	protected ProgressDialog obtainProgressDialog() {
		if (null == progressDialog) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.waiting));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		progressDialog.show();
		return progressDialog;
	}

	/**
	 * The dialog must have been created by obtainProgressDialog first; only an
	 * IllegalArgumentException from dismiss is ignored.
	 */
	protected void dismissProgressDialog() {
		try {
			progressDialog.dismiss();
		} catch (IllegalArgumentException e) {
			// do nothing
		}
	}

}
