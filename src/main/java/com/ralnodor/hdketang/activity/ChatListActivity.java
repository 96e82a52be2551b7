/*
 * Shows the latest messages as a list with pinned section headers and sends each row to the screen
 * that matches its message type. A LoaderManager loader (ChatListLoader) supplies the messages;
 * onLoadFinished passes them to showMessages, which builds one type entry per message and hands
 * both lists to MessageListAdapter2, and then ListViewRefresher refreshes the list. Tapping a row
 * uses its message_type to pick notices, school notices, an assessment page, a web page, a class
 * circle (which first needs SSO authentication through AccountManager) or a chat detail. A long
 * press offers to delete the row through MessageDao. The back key sends the user to the home
 * screen instead of finishing the activity.
 */
package com.ralnodor.hdketang.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.MessageListAdapter2;
import com.ralnodor.hdketang.activity.messages.AssessmentActivity;
import com.ralnodor.hdketang.activity.messages.BJQActivity;
import com.ralnodor.hdketang.activity.notice.NoticeHistoryActivity;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.MessageLatestZhuliuItem;
import com.ralnodor.hdketang.entity.SSOAuthInfo;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.loader.ChatListLoader;
import com.ralnodor.hdketang.account.AccountManager;
import com.ralnodor.hdketang.sync.AtPersonKeyBuilder;
import com.ralnodor.hdketang.sync.MessageTypeHelper;
import com.ralnodor.hdketang.logic.ui.ListViewRefresher;
import com.ralnodor.hdketang.service.socket.PushMessageHandler;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.util.PinnedSectionListView;
import com.ralnodor.hdketang.util.UrlBuilder;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.utils.GsonUtil;
import com.valrivel.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用 Loader 加载的收信列表
 */
@SuppressLint("NewApi")
public class ChatListActivity extends ListActivity implements
		LoaderManager.LoaderCallbacks<List<Message>> {

	private MessageListAdapter2 chatAdapter;
	private ListView listView;
	private MessageDao messageDao;

	private ListViewRefresher listRefresher;
	
	private Context context;
	// 用于处理页面返回的结果
	AddMenuPopup resultHandler;

	/**
	 * Reused for each load: cleared and rebuilt in showMessages so it always has one entry per
	 * message in the current list.
	 */
	List<MessageLatestZhuliuItem> messageItems = new ArrayList<MessageLatestZhuliuItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view is set before super.onCreate, so the ListActivity finds this layout's
		// list view when getListView is called.
		setContentView(R.layout.act_chat_history);
		super.onCreate(savedInstanceState);
		context = this;
		initViews();
		loadMessages();
	}

	/**
	 * 启动loader
	 */
	private void loadMessages() {
		// Loader id 0 with no arguments; initLoader reuses an existing loader with that id instead
		// of creating a new one.
		getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.app_name);

		Button btnRight = (Button) findViewById(R.id.btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setText(R.string.start_group_chat);
		btnRight.setTextSize(16);
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 切换到群组通讯录
				Bundle bundle = new Bundle();
				bundle.putString("title", "发消息");
				// Passes message type 9 to the group address book screen, matching the group chat
				// action of this button.
				bundle.putInt("message_type", 9);
				Intent intent;
				intent = new Intent(context, GroupTreeActivity.class);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});

		initListView();

		messageDao = new MessageDao();
	}

	private void initListView() {
		// Clears the adapter before the list view is configured; the real adapter is set at the
		// end of this method.
		setListAdapter(null);

		listView = getListView();

		// 打开会话的事件处理
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Message message = (Message) parent.getItemAtPosition(position);
				if (message == null) {
					return;
				}
				// Rows whose message_id is "-1" are section headers (see showMessages) and do
				// nothing when tapped.
				if ("-1".equals(message.message_id)) {
					return;
				}
				int messageType = DateUtil2.toInt(message.message_type);
				if (messageType == DateUtil2.toInt(MessageTypeHelper
						.getOtherCode())) {
					Bundle bundle = new Bundle();
					bundle.putString("url", UrlBuilder.buildUrl(ChatListActivity.this,
							3, null));
					bundle.putBoolean("isOtherApp", true);
					openActivity(UXinPublicWebActivity.class, bundle);
				} else if (messageType == 6 || messageType == 12
						|| messageType == 13 || messageType == 7
						|| messageType == 18 || messageType == 8) {
					Intent intent = new Intent(ChatListActivity.this,
							NoticesActivity.class);
					intent.putExtra("message_type", message.message_type);
					startActivity(intent);
				}
				// 校园通知
				else if (messageType == 10) {
					startActivity(new Intent(ChatListActivity.this,
							NoticeHistoryActivity.class)
							.putExtra("message_type", 10).putExtra("title",
									"通知"));
				}
				else if(messageType == 17){
					Intent intent = new Intent(ChatListActivity.this ,SchoolNoAttentionListActivity.class);
					intent.putExtra("message_type", message.message_type);
					intent.putExtra("sender_id", message.sender_id);
					startActivity(intent);
				}
				// 跳到班情圈
				else if( messageType == 10016) {
					launchBJQ();
				}
				// 跳到评价页面
				else if( messageType == 20 ) {
					Intent intent = new Intent(ChatListActivity.this ,AssessmentActivity.class);
					intent.putExtra("message_type", message.message_type);
					ChatListActivity.this.startActivity(intent);
				}
				else {
					Intent intent = new Intent(ChatListActivity.this,ChatDetailActivity.class);

					String group_id = message.group_id;

					intent.putExtra("message_type", message.message_type);
					// 根据群号是否为空，来区分是单人还是群组会话
					if (group_id == null || "".equals(group_id)) {
						int is_come = DateUtil2.toInt(message.is_come);
						// For an incoming message (is_come 1) the other party is the sender,
						// otherwise the receiver, so receiver_id always names the other person.
						if (is_come == 1) {
							intent.putExtra("receiver_id", message.sender_id);
						} else {
							intent.putExtra("receiver_id", message.receiver_id);
						}
					} else {
						intent.putExtra("group_id", group_id);
						AtPersonKeyBuilder atKeyBuilder = new AtPersonKeyBuilder();
						// The key is the group id followed by "at_person", e.g. group "42" gives
						// "42at_person", and it is cleared when the group chat is opened.
						String key = group_id+"at_person";
						atKeyBuilder.clearKey(key);
					}

					ChatListActivity.this.startActivity(intent);
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				try {
					final Message message = (Message) parent.getItemAtPosition(position);
					int messageType = message.message_type;
					// Types reported as default by MessageTypeHelper cannot be deleted; the long
					// press is consumed without a dialog.
					if (new MessageTypeHelper().isDefaultType(messageType)) {
						return true;
					}
					new AlertDialog.Builder(ChatListActivity.this, 3)
							.setTitle("是否删除该记录？")
							.setPositiveButton(
									R.string.alert_dialog_ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											// A toast appears only when the DAO reports at least
											// one removed row; a result of 0 leaves the screen
											// silent.
											if (messageDao.deleteMessage(message) > 0) {
												Toast.makeText(ChatListActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
											}
										}
									})
							.setNegativeButton(
									R.string.alert_dialog_cancel,

									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface arg0, int arg1) {

										}
									})

							.create().show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;

			}

		});

		chatAdapter = new MessageListAdapter2(this, new ArrayList<Message>());
		chatAdapter.setListView(getListView());

		listRefresher = new ListViewRefresher(chatAdapter);

		getListView().setFastScrollEnabled(false);
		((PinnedSectionListView) getListView()).setShadowVisible(false);

		setListAdapter(chatAdapter);
	}
	
	private void launchBJQ() {

		// The progress dialog stays up until either the success or the error listener dismisses
		// it.
		DialogHelper.getInstance().showProgress(ChatListActivity.this,
				getResources().getString(R.string.loadingtip));


		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DialogHelper.getInstance().dismissProgress();
				String msg = new ErrorMessageHelper().getMessage(ChatListActivity.this, error);
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

			}
		};
		Response.Listener<SSOAuthInfo> responseListener = new Response.Listener<SSOAuthInfo>() {

			public void a(SSOAuthInfo response) {

				DialogHelper.getInstance().dismissProgress();

				// The SSO value from getUt is passed to BJQActivity as its cookie together with
				// the class list as JSON and the head photo.
				String cookie = response.getUt();

				Intent intent = new Intent(ChatListActivity.this, BJQActivity.class);
				intent.putExtra("message_type", 10016);
				intent.putExtra("classInfo", GsonUtil.toJson(response.schoolClasses));
				intent.putExtra("cookie", cookie);
				intent.putExtra("headPhoto", response.headPhoto);
				startActivity(intent);
			}

			@Override
			public void onResponse(SSOAuthInfo response) {
				// Delegates to a, which holds the actual response handling.
				a(response);
			}
		};

		AccountManager accountManager = new AccountManager(this);
		// Starts the SSO check; exactly one of the two listeners above is expected to end the
		// progress dialog.
		accountManager.ensureSsoAuth(responseListener, errorListener);
	
	
	
	}

	@Override
	public Loader<List<Message>> onCreateLoader(
			int id, Bundle args) {
		// Each loader created here is a new ChatListLoader bound to this activity.
		return new ChatListLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<List<Message>> loader,
			List<Message> data) {


		onMessagesLoaded(loader, data);

	}

	public void onMessagesLoaded(
			Loader<List<Message>> loader,
			List<Message> data) {

		LogUtil.d("loader返回数据:" + data);

		showMessages(data);

		// Runs even when showMessages returned early for an empty result, so the list is still
		// refreshed.
		listRefresher.refresh();
	}

	private void showMessages(List<Message> list) {

		// A null or empty result leaves the previous rows and type entries unchanged instead of
		// clearing them.
		if (list == null || list.isEmpty()) {
			return;
		}

		messageItems.clear();
		for (int i = 0; i < list.size(); i++) {
			// Marks "-1" messages as type 1 (a section header) and every other message as type 0,
			// all with section position 0, so the type list stays index-aligned with the message
			// list.
			if ("-1".equals(list.get(i).message_id)) {
				MessageLatestZhuliuItem e = new MessageLatestZhuliuItem();
				e.setSectionPosition(0);
				e.setType(1);
				e.setText(list.get(i).content);
				
				messageItems.add(e);
				continue;
			} else {
				MessageLatestZhuliuItem e = new MessageLatestZhuliuItem();
				e.setSectionPosition(0);
				e.setType(0);
				e.setText(list.get(i).content);
				
				messageItems.add(e);
				continue;
			}
		}
		// The types are set before the messages, so the adapter has a type for each row when the
		// list changes.
		chatAdapter.setItemTypes(messageItems);
		chatAdapter.setList(list);
	}

	@Override
	public void onLoaderReset(
			Loader<List<Message>> loader) {
		LogUtil.d("loader重置");
	}

	@Override
	protected void onResume() {
		// Restarts the push service, if the user is logged in, each time this screen comes to the
		// front.
		PushMessageHandler.getInstance().restartServiceIfLoggedIn(this, "收信页面");
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded only when a handler has been assigned; this class never assigns
		// resultHandler itself.
		if (resultHandler != null) {
			resultHandler.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 取消本页面所有request的回调
		RequestManager.cancelAll(this);
	}

	protected void openActivity(Class<?> cls, Bundle extras) {
		Intent intent = new Intent(this, cls);
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 返回键回到桌面
			Intent i = new Intent();
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			// Returns false after starting the home screen, so the activity stays alive in the
			// background instead of being finished.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
