/*
 * Lists sent messages of the type named in the launching intent, read from MessageDao by
 * MessageLoadTask and appended to the messages list behind MessageListAdapter. onResume empties
 * the list and loads from offset 0. Each pull at the end of the list loads again with the current
 * list size as the offset, so rows build up. Tapping a row, or the adapter's message callback,
 * opens the notice detail screen with the message as the "notice" extra. A long press offers to
 * delete the message from the store and from the list.
 */
package com.ralnodor.hdketang.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.MessageListAdapter;
import com.ralnodor.hdketang.adapter.listener.MessageActionListener;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.entity.Message;
import com.valrivel.common.async.FixedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class SendNoticesLogActivity extends BaseActivity implements OnRefreshListener<ListView> {
	protected static final String logTag = "Get_Message_Static";
	private PullToRefreshListView pullListView;
	private FriendDao messageStore = null;
	private ListView listView;
	private List<Message> messages = new ArrayList<Message>();
	private MessageDao messageDao;
	private MessageListAdapter messageAdapter;
	/**
	 * Stays 0 when there are no extras; Bundle.getInt also returns 0 for a missing "message_type"
	 * key.
	 */
	int messageType;
	private String title;
	private Message selectedMessage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_send_log);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		readIntentExtras();
		initViews();
		initListView();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing first makes the offset 0, so every return to this screen rebuilds the log from
		// the start and picks up deletions or new sends.
		messages.clear();
		loadMessages();
	}

	private void loadMessages() {
		// Arguments are the type, 10 and the current row count, which MessageLoadTask reads as
		// params[0], [1] and [2], keeping the last as offset; after 20 rows are loaded, a pull
		// passes 20.
		try {
			// 初始化参数时候都给加了类型转换
			new MessageLoadTask().execute(Integer.valueOf(messageType),
					Integer.valueOf(10),
					Integer.valueOf(messages.size()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readIntentExtras() {
		if (getIntent().getExtras() != null) {
			messageType = getIntent().getExtras().getInt("message_type");
			title = getIntent().getExtras().getString("title");
		}
	}

	private void initListView() {
		pullListView = (PullToRefreshListView) findViewById(R.id.msg_list);
		pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		pullListView.setOnRefreshListener(this);
		listView = pullListView.getRefreshableView();
		messageAdapter = new MessageListAdapter(this,messages,
				clickListener);
		listView.setAdapter(messageAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Message message = (Message) parent
						.getItemAtPosition(position);
				Bundle bundle = new Bundle();
				bundle.putSerializable("notice", message);
				openActivity(NoticeDetailXiActivity.class, bundle);
			}
		});
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {

				final Message message = (Message) parent
						.getItemAtPosition(position);
				AlertDialog dlg = new AlertDialog.Builder(SendNoticesLogActivity.this)
						.setTitle("是否删除该记录？")
						.setPositiveButton(R.string.alert_dialog_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									try {
										// If the delete throws, the row stays in the list because
										// the removal and refresh are skipped.
										messageDao.deleteMessageById(getContext(), message.message_id);
										messages.remove(message);
										messageAdapter.notifyDataSetChanged();
									} catch (Exception e) {
										e.printStackTrace();
									}
										
									}
								})
						.setNegativeButton(R.string.alert_dialog_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										
									}
								}).create();
				dlg.show();
				// Returning true consumes the long press, so the item click does not also open the
				// detail screen.
				return true;
			}
		});
	}

	private void initViews() {
		messageDao=new MessageDao();
		messageStore = new FriendDao();
		ImageButton image_btn_left = (ImageButton) findViewById(R.id.image_btn_left);
		image_btn_left.setVisibility(View.VISIBLE);
		image_btn_left.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		TextView title_tv = (TextView) findViewById(R.id.title);
		title_tv.setText(title);
	}

	public void onRefresh(PullToRefreshBase<ListView> arg0) {
		loadMessages();
	}

	/**
	 * Field initializers run at construction, before onCreate, so this listener already exists
	 * when initListView hands it to the adapter.
	 */
	private MessageActionListener clickListener = new MessageActionListener() {
		
		@Override
		public void onMessageClick(Message message) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("notice", message);
			openActivity(NoticeDetailXiActivity.class, bundle);
		}
	};

	private class MessageLoadTask extends FixedAsyncTask {
		/**
		 * Kept so showLoaded can tell a first load (0) from a later page.
		 */
		private Integer offset;

		public MessageLoadTask() {
		}

		protected List<Message> queryMessages(Object... params) {
			List<Message> result = null;
			try {
				offset = (Integer) params[2];
				result = messageDao
						.getSentMessages(
								SendNoticesLogActivity.this,
								((Integer) params[0]).intValue(),
								(Integer) params[1],
								(Integer) params[2]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}



		protected void showLoaded(List<Message> result) {
			// The refresh indicator is closed first on every result, including null from a failed
			// query.
			pullListView.onRefreshComplete();
			if (result == null || result.size() == 0) {
				// Nothing found at offset 0 shows the empty view. Nothing found at a later offset
				// only means no more rows, so the list is left as it is.
				if (offset == 0) {
					SendNoticesLogActivity.this.findViewById(R.id.nothing).setVisibility(
							View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			} else {
				SendNoticesLogActivity.this.findViewById(R.id.nothing).setVisibility(
						View.GONE);
				listView.setVisibility(View.VISIBLE);
				appendMessages(result);
			}
		}

		@Override
		protected Object doInBackground(Object[] parameters) {
			return queryMessages(parameters);
		}

		/**
		 * 添加消息到列表中
		 * 
		 * @param list
		 */
		private void appendMessages(List<Message> list) {
			int len = SendNoticesLogActivity.this.messages.size();
			SendNoticesLogActivity.this.messages.addAll(list);
			messageAdapter.notifyDataSetChanged();
			// Selecting the old size brings the first new row to the top; for example, 10 rows
			// plus 10 loaded selects index 10.
			listView.setSelection(len);
		}

		@Override
		protected void onPostExecute(Object result) {
			showLoaded((List<Message>) result);
		}
	}
}
