/*
 * Lists locally stored messages of the one message type passed in the intent, loading them from
 * MessageDao on a background task in pages of 10. Pulling at the list end fetches the next page,
 * using the current list size as the offset, and appending marks every message of that type as
 * read. Clicking a message finds the sender's register name, locally or by fetching and storing
 * the friend profile. It then loads the resource description, caches it in the application and
 * opens the message according to its format. Long-pressing an item asks for confirmation and
 * deletes it from the database and from the list.
 */
package com.ralnodor.hdketang.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.adapter.SystemRecommendAdapter;
import com.ralnodor.hdketang.adapter.listener.MessageActionListener;
import com.ralnodor.hdketang.api.resource.ResourceOpener;
import com.ralnodor.hdketang.b.user.UserApi;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.ResDescription;
import com.ralnodor.hdketang.entity.VcomResourse;
import com.ralnodor.hdketang.sync.MessageTypeHelper;
import com.ralnodor.hdketang.parser2.ResDescriptionParser;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.http.listener.LocalProcessor;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.json.JSONObject;

/**
 * 老师推荐
 */
public class TeacherRecommand extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView> {

	private ListView listView;                       //列表列
	private PullToRefreshListView refreshListView;

	/**
	 * Shared between the adapter and the loader; its size is the offset for the next page request.
	 */
	private Group<Message> messages = new Group<Message>();                 //消息数据
	private SystemRecommendAdapter adapter;
	private MessageDao messageDao;
	private TextView emptyView;
	private RelativeLayout contentLayout;
	private Button actionButton;
	/**
	 * Set as soon as a click starts loading, before the resource request completes.
	 */
	protected Message currentMessage;
	/**
	 * Stays 0 when the intent has no extras; then no adapter is created and loaded pages are
	 * ignored by appendMessages.
	 */
	int messageType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_xitongtuijian);
		messageDao = new MessageDao();
		initData();
	}

	// 初始化标题、列表及监听
	private void initData() {
		//获取消息类型
		if (getIntent().getExtras() != null) {
			messageType = getIntent().getExtras().getInt("message_type");
			String mtitle = MessageTypeHelper.getMessageTitle(messageType);
			((TextView) findViewById(R.id.title)).setText(mtitle);
			// The message type, turned into a string, serves as the session id.
			String sid = messageType + "";
			ActivityHelper.updateSessionTime(this, DateUtil2.getSessionTime(sid));
			UserDbUtil.updateSessionId(this, sid);

			int info = getIntent().getExtras().getInt("checkedId");
			ActivityHelper.saveCheckedId(getActivityContext(), info);
		}

		// 初始化列表
		initListView();
		// First page: offset is messages.size(), which is 0 here, and the page size is 10.
		new LoadMessagesTask().execute(messageType, messages.size(), 10);

		// 点击返回
		ImageButton mLeftButton = (ImageButton) findViewById(R.id.image_btn_left);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TeacherRecommand.this.finish();
			}
		});
		emptyView = (TextView) findViewById(R.id.nothing);
		contentLayout = (RelativeLayout) findViewById(R.id.rl_content);
	}

	// 初始化列表
	private void initListView() {
		refreshListView = (PullToRefreshListView) findViewById(R.id.msg_list);
		// Only a pull at the bottom triggers onRefresh, which fetches the next older page rather
		// than reloading.
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		refreshListView.setOnRefreshListener(this);
		listView = refreshListView.getRefreshableView();

		ImageLoader imageLoader = ImageLoader.getInstance();
		// With both flags false, image loading keeps running while the list scrolls or flings.
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, false));
		if (messageType != 0) {
			adapter = new SystemRecommendAdapter(this, listener);
			listView.setAdapter(adapter);
			adapter.setData(messages);
		}
	}

	MessageActionListener listener = new MessageActionListener() {
		@Override
		public void onMessageClick(final Message message) {
			final Message.Detail detail = message.getDetail();
			if (detail != null) {
				showProgress(R.string.waiting);
				Integer sourceType = detail.getSourceType();
				// A source type of 0 falls back to the "sourceType" field of the message content
				// JSON, and that field also gives "0" when absent.
				if(sourceType == 0){
					sourceType  = Integer.valueOf(parseSourceType(message.getContent()));
				}
				//获取资源描述，完成后打开该消息
				Response.Listener<ResDescription> listener = new Response.Listener<ResDescription>() {
					@Override
					public void onResponse(ResDescription resDes) {
						dismissProgress();
						// Only the first resource's path becomes the content URL, but the whole
						// description is cached for the opened screen.
						if (resDes != null && resDes.hasContent()) {
							VcomResourse res = resDes.res_list.get(0);
							detail.setContent_url(res.path);
							saveResources(resDes);
							openMessageDetail(message);
						} else {
							showAlert(R.string.tip, getString(R.string.load_res_faiulre_tip), null);
						}
					}
				};

				final Integer type = sourceType;
				FriendDao friendDao = new FriendDao();
				// The student id is looked up as the friend's name. If it is not stored locally,
				// the profile is fetched, the LocalProcessor inserts it into FriendDao, and the
				// resource load then runs with its register name.
				Friend friend = friendDao.findFriendByName(getActivityContext(), detail.getStudentId());
				if (friend == null) {
					LocalProcessor process = new LocalProcessor() {
						@Override
						public void save2Local(Context context, Object object) throws DBError {
							Friend enti = (Friend) object;
							try {
								new FriendDao().insertFriend(getActivityContext(), enti);
							} catch (Exception e) {
								throw new DBError(e);
							}
						}
					};
					//没查询到，需要发送查询
					Response.Listener<Friend> listener2 = new Response.Listener<Friend>() {
						@Override
						public void onResponse(Friend friend) {
							ResourceOpener.loadResource(getActivityContext(), type, detail.getRcode(), friend.getRegisterName(), listener, getErrorListener());
						}
					};
					UserApi.fetchFriendProfile(getActivityContext(), detail.getStudentId(), listener2, getErrorListener(), process);
				} else {
					ResourceOpener.loadResource(getActivityContext(), type, detail.getRcode(), friend.getRegisterName(), listener, getErrorListener());
				}
				currentMessage = message;
			}
		}

		@Override
		public void onMessageBound(final Message message) {
			// Called for every bound item, so the same long-click listener is set again each time;
			// the last one set replaces the earlier ones.
			registerLongClickListener();//注册长按监听事件
		}

		/**
		 * 
		 * 增加长按监听
		 * @return 始终为 true
		 */
		private boolean registerLongClickListener() {

			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					final Message message = (Message) arg0.getItemAtPosition(position);
					new AlertDialog.Builder(TeacherRecommand.this).setTitle("是否删除该记录？").setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// If deleteMessageById throws, the message stays in the list, because
							// the removal and refresh are skipped.
							try {
								messageDao.deleteMessageById(TeacherRecommand.this, message.message_id);
								messages.remove(message);
								adapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create().show();
					// Returning true consumes the long press, so no item click follows it.
					return true;
				}
			});
			return true;
		}

	};

	/**
	 * Gives "0" for empty content, a missing key or unparseable JSON; the caller converts the
	 * string with Integer.valueOf.
	 */
	private String parseSourceType(String content) {
		String type = "0";
		if(!TextUtils.isEmpty(content)){
			try {
				JSONObject mJsonObj = new JSONObject(content);
				if(mJsonObj != null && mJsonObj.has("sourceType")){
					type = mJsonObj.optString("sourceType");
				}
			} catch (Exception e) {
				Logger.logError("parse teacher recommand content error!");
			}
		}
		return type;
	}

	/**
	 * @param citem  当前点击
	 */
	private void openMessageDetail(Message citem) {
		Message.Detail detail = citem.getDetail();
		if (detail != null) {
			try {
				String format = "";
				// A missing format becomes "". The order of the checks below decides which opener
				// wins if a format matches more than one helper.
				if (!TextUtils.isEmpty(detail.getFormat())) {
					format = detail.getFormat().toLowerCase();
				}
				if (ActivityHelper.isMediaFormat(format) || ActivityHelper.isDocumentFormat(format)) {
					ActivityHelper.openContentUrl(TeacherRecommand.this, detail.getContent_url());
				} else if (ActivityHelper.isAppFormat(format)) {
					ActivityHelper.openAppPage(TeacherRecommand.this);
				} else if (ActivityHelper.isBookFormat(format)) {
					ActivityHelper.openBookPage(TeacherRecommand.this);
				} else if (ActivityHelper.isLessonFormat(format)) {//互动课需要解析的资源
					ActivityHelper.openLesson(TeacherRecommand.this, citem);
				} else {
					showToastText("暂不支持的格式");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logException(e);
			}
		}
	}

	private ResDescription parseResDescription(Object obj) {
		//解析从服务端获取到的资源描述数据
		String strobj = (String) obj;
		ByteArrayInputStream is = new ByteArrayInputStream(strobj.getBytes());
		return new ResDescriptionParser().parse(is);
	}

	private void saveResources(ResDescription res) {
		// Stored under the fixed key "resourses", so each click replaces the previously cached
		// description.
		UxinApplication application = (UxinApplication) getApplicationContext();
		application.getCache().put("resourses", res);
	}

	private void appendMessages(List<Message> mts) {
		try {
			if (messageType != 0) {
				// The old size is the index of the first new row. For example, with 10 messages
				// shown and 10 more loaded, setSelection(10) scrolls to the first appended one.
				int posit = messages.size();
				messages.addAll(mts);
				adapter.notifyDataSetChanged();
				listView.setSelection(posit);
				// Marks every stored message of this type as read, not only the page just
				// appended.
				markMessagesRead();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void markMessagesRead() {
		try {
			messageDao.markReadByType(getActivityContext(), messageType);
			ActivityHelper.notifyMessagesRead(getActivityContext());
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	@Override
	protected void onReload() {
		// Clearing first makes the reload start again from offset 0.
		messages.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		new LoadMessagesTask().execute(messageType, messages.size(), 10);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		new LoadMessagesTask().execute(messageType, messages.size(), 10);
	}

	private class LoadMessagesTask extends FixedAsyncTask {
		/**
		 * Keeps the offset this task was started with, so an empty result can be told apart as a
		 * first page or a later page.
		 */
		public Integer offset;

		@Override
		protected List<Message> doInBackground(Object... params) {
			return loadMessages(params);
		}

		private List<Message> loadMessages(Object[] params) {
			offset = (Integer) params[1];
			try {
				return messageDao.queryMessagesByType((Integer) params[0], (Integer) params[1], (Integer) params[2]);
			} catch (Exception e) {
				// A query failure is treated the same as an empty page.
				return null;
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			showMessages((List<Message>) result);
		}

		private void showMessages(List<Message> result) {
			// Called first so the pull indicator stops whether or not rows arrived.
			refreshListView.onRefreshComplete();
			//信息数据为空
			if (result == null || result.size() == 0) {
				// An empty first page shows the content layout and hides the list; an empty later
				// page leaves the views unchanged.
				if (offset == 0) {
					contentLayout.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			} else {
				contentLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				appendMessages(result);
			}
		}

	}

}
