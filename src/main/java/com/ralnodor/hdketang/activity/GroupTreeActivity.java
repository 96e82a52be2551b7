/*
 * Lets the user pick contacts and whole groups from a checkable, expandable tree and then acts on
 * the pick in one of three ways. onCreate reads the extras, builds the header search box and side
 * bar, and starts LoadTreeTask, which runs loadTree off the main thread and hands the tree to
 * showTree. Until then adapter is null, so the click, letter, filter and confirm handlers each
 * check it first. confirmSelection asks the adapter for a SelectInfo and routes it. A groupId
 * extra adds members through GroupApi, and a caller waiting for a result gets the selection back.
 * Otherwise a chat opens, creating a group first when needed.
 */
package com.ralnodor.hdketang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.adapter.FriendTreeAdapter;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.api.group.GroupApi;
import com.ralnodor.hdketang.api.upload.FileUploadApi;
import com.ralnodor.hdketang.database.ContactTreeManager;
import com.ralnodor.hdketang.database.GroupDao;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.FriendGroup;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.Node;
import com.ralnodor.hdketang.entity.SelectInfo;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.widget.SideBar;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.http.listener.LocalProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择收件人（群组树）。分组可展开，分组和联系人都可勾选，顶部可按姓名或拼音搜索。
 * <p>
 * 打开方式（Intent 参数）:
 * <ul>
 * <li>message_type: 6/7/9/10 …，决定显示哪些分组（ContactTreeManager.getTree 的 area，未知的类型显示全部分组）</li>
 * <li>title: 标题</li>
 * <li>groupId: 给已有群加成员（群资料页）。成功后 setResult(1) 带 state="true"、group_id</li>
 * <li>forward_msg: 要转发的消息；photo_share_data: 要分享的图片消息（作为 photo_share_msg 交给聊天页）</li>
 * </ul>
 * 以 startActivityForResult 打开时（通知、作业、表扬），选择结果放在应用缓存 "select_info"（SelectInfo），
 * 并以 RESULT_OK 返回，结果 Intent 中同样带 select_info。
 * 以 startActivity 打开时（发起聊天），选一个人打开单聊，选多人或分组先建群再打开群聊。
 */
public class GroupTreeActivity extends FriendsAbstractActivity implements SideBar.OnLetterChangedListener {

	/** 应用缓存中选择结果的键，调用方从这里读 */
	public static final String KEY_SELECT_INFO = "select_info";
	/** 给群加成员成功时的结果码：群资料页按结果码 REQUEST_SELECT_MEMBERS（1）读 state、group_id */
	public static final int RESULT_MEMBERS_ADDED = 1;

	/**
	 * Default used when no extras exist; readExtras applies the same default when extras exist but
	 * lack the key.
	 */
	private int messageType = 9;
	private String groupId;
	private Message forwardMessage;
	private Message photoShareMessage;

	private FriendTreeAdapter adapter;
	private SideBar sideBar;
	private EditText searchEdit;
	/**
	 * Number of list headers, the search box among them; list positions minus this give adapter
	 * rows.
	 */
	private int headerCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_friendszhuliu);
		readExtras();
		initViews();
		new LoadTreeTask().execute();
	}

	private void readExtras() {
		Bundle extras = getIntent().getExtras();
		String title = null;
		if (extras != null) {
			messageType = extras.getInt("message_type", 9);
			title = extras.getString("title");
			groupId = extras.getString("groupId");
			forwardMessage = (Message) extras.getSerializable("forward_msg");
			// Both messages are optional; openChat forwards the first and passes the second to the
			// chat screen.
			photoShareMessage = (Message) extras.getSerializable("photo_share_data");
		}
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(TextUtils.isEmpty(title) ? "选择联系人" : title);
	}

	private void initViews() {
		setupBackButton(this);
		findViewById(R.id.flag_of_updating).setVisibility(View.GONE);
		Button confirm = (Button) findViewById(R.id.btn_right2);
		confirm.setText("确定");
		confirm.setVisibility(View.VISIBLE);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmSelection();
			}
		});
		sideBar = (SideBar) findViewById(R.id.lettersIndexSelectionBar);
		sideBar.setOnTouchingLetterChangedListener(this);
		sideBar.setVisibility(View.GONE);

		// 搜索框放在列表头部
		searchEdit = new EditText(this);
		searchEdit.setSingleLine(true);
		searchEdit.setHint("搜索姓名或拼音");
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (adapter != null) {
					// Filtering before the tree has loaded is skipped, and text typed meanwhile is
					// not applied until the next edit.
					adapter.getSearchFilter().filter(s.toString().trim());
				}
			}
		});
		getListView().addHeaderView(searchEdit);
		// Read after addHeaderView so the count includes the search box.
		headerCount = getListView().getHeaderViewsCount();
	}

	/**
	 * 取分组树并为每个分组挂上成员。缓存的树只含分组，成员按分组从 ContactTreeManager 取，
	 * 复制后挂到本界面的分组节点下（勾选状态不影响缓存中的节点）。
	 */
	Node loadTree() {
		ContactTreeManager manager = ContactTreeManager.getInstance();
		Node root = manager.getTree(this, messageType);
		if (root == null) {
			// If the requested type gives no tree, area 6 is tried before giving up with null.
			root = manager.getTree(this, 6);
		}
		if (root == null) {
			return null;
		}
		for (Node group : root.getChildren()) {
			// Groups that already have children are kept as they are, and a group the manager
			// cannot find stays without members.
			if (!group.getChildren().isEmpty()) {
				continue;
			}
			Node source = manager.getGroupNode(this, group.getValue(), group.getType(),
					AppConfig.getInstance().getRoleIdByNode(group));
			if (source == null) {
				continue;
			}
			List<Node> members = new ArrayList<Node>();
			for (Node child : source.getChildren()) {
				// Members are cloned so checking them here leaves the manager's nodes untouched;
				// each copy is re-parented to this screen's group and given no children of its
				// own.
				Node copy = child.clone();
				copy.setParent(group);
				copy.setChildren(new ArrayList<Node>());
				members.add(copy);
			}
			group.setChildren(members);
		}
		return root;
	}

	private class LoadTreeTask extends FixedAsyncTask<Void, Void, Node> {

		@Override
		protected void onPreExecute() {
			DialogHelper.getInstance().showProgress(GroupTreeActivity.this,
					getResources().getString(R.string.loadingtip));
		}

		@Override
		protected Node doInBackground(Void... params) {
			try {
				return loadTree();
			} catch (Exception e) {
				// Failures become null, which onPostExecute reports with the load-error toast.
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Node root) {
			DialogHelper.getInstance().dismissProgress();
			if (root == null) {
				Toast.makeText(GroupTreeActivity.this, R.string.loadingerrortip, Toast.LENGTH_SHORT).show();
				return;
			}
			showTree(root);
		}
	}

	void showTree(Node root) {
		// Creating the adapter here is what lets the handlers' null checks pass.
		adapter = new FriendTreeAdapter(this, root);
		adapter.setIconRes(R.drawable.arrow_down, R.drawable.arrow_right);
		adapter.expandToLevel(0);
		setListAdapter(adapter);
	}

	FriendTreeAdapter getTreeAdapter() {
		return adapter;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Header rows give a negative row and fail the bounds check; e.g. with one header,
		// position 0 is the search box and position 1 is adapter row 0.
		int row = position - headerCount;
		if (adapter == null || row < 0 || row >= adapter.getCount()) {
			return;
		}
		Node node = (Node) adapter.getItem(row);
		if (node.getData() instanceof Friend) {
			// 点联系人行等同点勾选框
			if (adapter.cascadeCheck) {
				// With cascadeCheck the new state goes through setCheckStateRecursive, otherwise
				// only this node changes; nextCheckState supplies the value either way.
				adapter.setCheckStateRecursive(node, adapter.nextCheckState(node));
			} else {
				node.setCheck_state(adapter.nextCheckState(node));
			}
			adapter.notifyDataSetChanged();
		} else if (!node.isLeaf()) {
			// toggleExpand returns the group's row, and the list scrolls to it so the group header
			// sits at the top after its members appear or vanish.
			int groupRow = adapter.toggleExpand(sideBar, row);
			getListView().setSelection(groupRow + headerCount);
		}
	}

	@Override
	public void onLetterChanged(String s, int position) {
		if (adapter == null) {
			return;
		}
		// A negative row means the letter has no section, and the list stays put.
		int row = adapter.indexOfSection(s);
		if (row >= 0) {
			getListView().setSelection(row + headerCount);
		}
	}

	/**
	 * 按打开方式处理选择结果：加群成员、返回给调用方、或发起聊天。
	 */
	void confirmSelection() {
		if (adapter == null) {
			return;
		}
		SelectInfo selectInfo = adapter.buildSelectInfo();
		if (selectInfo.isNoSelected()) {
			Toast.makeText(this, "请选择联系人", Toast.LENGTH_SHORT).show();
			return;
		}
		// Order matters: an add-members request wins even when opened for a result, and
		// getCallingActivity is non-null only for startActivityForResult launches.
		if (!TextUtils.isEmpty(groupId)) {
			addGroupMembers(selectInfo);
		} else if (getCallingActivity() != null) {
			returnSelection(selectInfo);
		} else {
			startChat(selectInfo);
		}
	}

	private void returnSelection(SelectInfo selectInfo) {
		// The recipient limit is checked only on this path; adding members and starting chats
		// check the group limit instead.
		if (selectInfo.maxNoticeSendNum()) {
			Toast.makeText(this, "收件人不能超过" + SelectInfo.MAX_NOTICE_SEND_NUM + "人", Toast.LENGTH_SHORT).show();
			return;
		}
		((UxinApplication) getApplication()).getCache().put(KEY_SELECT_INFO, selectInfo);
		// The selection goes into the result Intent as well as the application cache, so callers
		// can read it either way.
		Intent data = new Intent();
		data.putExtra(KEY_SELECT_INFO, selectInfo);
		data.putExtra("message_type", messageType);
		setResult(RESULT_OK, data);
		finish();
	}

	private void addGroupMembers(SelectInfo selectInfo) {
		if (selectInfo.maxGroupNum()) {
			Toast.makeText(this, "群成员不能超过" + SelectInfo.MAX_GROUP_NUM + "人", Toast.LENGTH_SHORT).show();
			return;
		}
		DialogHelper.getInstance().showProgress(this, "正在添加群成员...");
		// The progress dialog is closed both in the success listener and in the shared
		// errorListener.
		GroupApi.joinGroup(this, groupId, selectInfo.buildUserIds(), new Response.Listener<CodeMessage>() {
			@Override
			public void onResponse(CodeMessage response) {
				DialogHelper.getInstance().dismissProgress();
				if (response != null && response.isSuccess()) {
					Intent data = new Intent();
					data.putExtra("state", "true");
					data.putExtra("group_id", groupId);
					setResult(RESULT_MEMBERS_ADDED, data);
					finish();
				} else {
					// A reply without success keeps the screen open and shows the server's
					// message, or a default text when it has none.
					Toast.makeText(GroupTreeActivity.this,
							response == null || TextUtils.isEmpty(response.getMessage()) ? "添加群成员失败" : response.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}
		}, errorListener);
	}

	private void startChat(SelectInfo selectInfo) {
		if (selectInfo.maxGroupNum()) {
			Toast.makeText(this, "群成员不能超过" + SelectInfo.MAX_GROUP_NUM + "人", Toast.LENGTH_SHORT).show();
			return;
		}
		// When isGroup is false, the first user id in user_set is taken as the single receiver.
		if (!selectInfo.isGroup()) {
			// 一个人：单聊
			String receiverId = selectInfo.user_set.iterator().next();
			openChat(receiverId, null);
			return;
		}
		DialogHelper.getInstance().showProgress(this, "正在创建群聊...");
		// Selected groups and people are sent together in one create request.
		GroupApi.createGroup(this, selectInfo.buildGroupIds(), selectInfo.buildUserIds(),
				new Response.Listener<FriendGroup>() {
					@Override
					public void onResponse(FriendGroup group) {
						DialogHelper.getInstance().dismissProgress();
						if (group == null || TextUtils.isEmpty(group.getGroupId())) {
							Toast.makeText(GroupTreeActivity.this, "创建群聊失败", Toast.LENGTH_SHORT).show();
							return;
						}
						openChat(null, group.getGroupId());
					}
				}, errorListener, new LocalProcessor<FriendGroup>() {
					// Handed to the request as its local processor, so the returned group and its
					// members are written through GroupDao; a null group saves nothing.
					@Override
					public void save2Local(Context context, FriendGroup data) throws DBError {
						if (data != null) {
							new GroupDao().saveGroupWithFriends(context, data);
						}
					}
				});
	}

	/**
	 * 打开聊天；有转发的消息时先发给对方，有分享的图片时交给聊天页发送。
	 */
	private void openChat(String receiverId, String chatGroupId) {
		// Forwarding is started, not awaited: the chat opens and this screen finishes while the
		// send is still running.
		if (forwardMessage != null) {
			forward(receiverId, chatGroupId);
		}
		Intent intent = new Intent(this, ChatDetailActivity.class);
		// A group id takes precedence; otherwise the chat opens with the single receiver.
		if (!TextUtils.isEmpty(chatGroupId)) {
			intent.putExtra("group_id", chatGroupId);
		} else {
			intent.putExtra("receiver_id", receiverId);
		}
		if (photoShareMessage != null) {
			intent.putExtra("photo_share_msg", photoShareMessage);
		}
		startActivity(intent);
		finish();
	}

	private void forward(String receiverId, String chatGroupId) {
		// Only content fields are copied into a fresh Message, so the forward gets its own sender
		// and receiver instead of the original's.
		Message copy = new Message();
		copy.sender_id = UserDbUtil.getCurrentUser(this).getUserId();
		copy.message_type = forwardMessage.message_type;
		copy.content = forwardMessage.content;
		copy.source_image_url = forwardMessage.source_image_url;
		copy.thumb_image_url = forwardMessage.thumb_image_url;
		copy.audio_path = forwardMessage.audio_path;
		copy.audio_length = forwardMessage.audio_length;
		copy.message_source = forwardMessage.message_source;
		if (!TextUtils.isEmpty(chatGroupId)) {
			copy.group_id = chatGroupId;
			// receiver_type is 2 for a group target and 1 for a single person.
			copy.receiver_type = 2;
		} else {
			copy.receiver_id = receiverId;
			copy.receiver_type = 1;
		}
		// The application context outlives this activity, which finishes right after opening the
		// chat, so the result toasts can still be shown.
		final Context appContext = getApplicationContext();
		FileUploadApi.sendMessage(appContext, copy, new Response.Listener<Message>() {
			@Override
			public void onResponse(Message response) {
				Toast.makeText(appContext, "转发成功", Toast.LENGTH_SHORT).show();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(appContext, "转发失败:" + new ErrorMessageHelper().getErrorMessage(appContext, error),
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Shared by the add-members and create-group requests; it closes their progress dialog before
	 * showing the error text.
	 */
	private final Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			DialogHelper.getInstance().dismissProgress();
			Toast.makeText(GroupTreeActivity.this,
					new ErrorMessageHelper().getErrorMessage(GroupTreeActivity.this, error), Toast.LENGTH_SHORT).show();
		}
	};
}
