/*
 * Shows the stored notification messages for one card in a pull-to-refresh list and loads them ten
 * rows at a time from LbsDataManager on a background task. Each load uses the number of rows
 * already shown as its offset, and results are appended to the same list the adapter holds.
 * Pulling from the bottom fetches the next page. The delete icon empties both the on-screen list
 * and the stored messages for the card.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.util.Logger;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.lbs.core.db.LbsDataManager;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.datafactory.table.SettingResultTable;
import com.valrivel.lbs.ui.adapter.MessageListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MessageNotifyActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView> {

	private static final String TAG = MessageNotifyActivity.class.getName();
	private PullToRefreshListView refreshListView;
	private ListView listView;
	private Context context;
	private List<SettingResultTable> results = new ArrayList<SettingResultTable>();
	private MessageListAdapter adapter;
	private PingAnTongUserTable student;

	/**
	 * Adds a fetched page to the list the adapter already holds, then scrolls to the first new
	 * row: with 10 rows shown and 10 more appended, the selection moves to position 10.
	 */
	private void appendResults(ArrayList<SettingResultTable> results1) {
		int position = results.size();
		results.addAll(results1);
		adapter.notifyDataSetChanged();
		listView.setSelection(position);
	}

	private class LoadMessagesTask extends FixedAsyncTask {

		/**
		 * Set from the first execute argument on the background thread and read again in
		 * showResults to tell a first load (0) from a later page.
		 */
		public Integer offset;

		protected ArrayList<SettingResultTable> queryMessages(Object... params) {
			ArrayList<SettingResultTable> messages = null;
			// Any failure in the query is logged and leaves messages null, which showResults
			// treats like an empty page.
			try {
                offset = (Integer) params[0];
                Integer rows = (Integer) params[1];
                messages = LbsDataManager.getInstance(MessageNotifyActivity.this).getMessages(student , offset, rows);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logError(e.getMessage());
			}
			return messages;
		}

		protected void showResults(ArrayList<SettingResultTable> results) {
			// The pull spinner is stopped for every result, including empty and failed ones.
			refreshListView.onRefreshComplete();
			// An empty first page hides the list and shows the placeholder view; an empty later
			// page just ends paging and keeps the current rows.
			if (results == null || results.size() == 0) {
				if (offset == 0) {
					findViewById(R.id.push_nothing).setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
				return;
			}
			appendResults(results);

		}

		@Override
		protected Object doInBackground(Object[] params) {
			return queryMessages(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResults((ArrayList<SettingResultTable>) result);
		}
	}

	private void initView() {
		((TextView) findViewById(R.id.title)).setText(student.getCardname());
		initTitleBar();
		refreshListView = (PullToRefreshListView) findViewById(R.id.lv_message_list);
		ImageView delImg = (ImageView) findViewById(R.id.iv_delete_allmessages);
		delImg.setVisibility(View.VISIBLE);
		delImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The in-memory rows are cleared and redrawn before the stored messages for this
				// card id are removed.
				results.clear();
				adapter.notifyDataSetChanged();
				LbsDataManager.getInstance(MessageNotifyActivity.this).clearMessages(MessageNotifyActivity.this,student.getCardid());
				showMessage("数据已清空");
			}
		});
		setupList();
	}

	private void setupList() {
		// Pulling is allowed only from the bottom, so every pull asks for the next page rather
		// than refreshing the top.
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		refreshListView.setOnRefreshListener(this);
		listView = refreshListView.getRefreshableView();
		adapter = new MessageListAdapter(this, results);
		listView.setAdapter(adapter);
	}

	private void loadMessages() {
        // The offset is the number of rows already loaded and the page size is 10, so the first
        // call asks from row 0 and each later call continues after the last row shown.
        new LoadMessagesTask().execute(results.size(), 10);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.act_message_notify);
		Intent intent = getIntent();
		// student must be read before initView, which uses its card name for the title and its
		// card id for clearing.
		student = (PingAnTongUserTable) intent.getSerializableExtra("student");
		initView();
		loadMessages();
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        new LoadMessagesTask().execute(results.size(), 10);
	}
}
