/*
 * Shows the saved circular areas for one card, identified by the "cardid" intent extra, and lets
 * the user edit or delete them. onCreate starts a server fetch through LbsHttpClient. A successful
 * fetch is written to the local database by localProcessor, and loadListener shows the server
 * list. Any error falls back to the rows stored locally. Deletes record the target in
 * pendingDeleteItem before the request is sent, so deleteListener knows which row to drop from
 * memory and from the database.
 */
package com.valrivel.lbs.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.ralnodor.hdketang.R;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.lbs.core.db.LbsDataManager;
import com.valrivel.lbs.http.ErrorHelper;
import com.valrivel.lbs.http.LbsHttpClient;
import com.valrivel.lbs.datafactory.bean.CircleAreaBean;
import com.valrivel.lbs.datafactory.bean.CircleAreaListBean;
import com.valrivel.lbs.datafactory.bean.ResultBean;
import com.valrivel.lbs.datafactory.table.CircleAreaTable;
import com.valrivel.lbs.ui.adapter.CircleAreaAdapter;
import com.valrivel.lbs.util.DateUtil2;

import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CustomAreaListActivity extends Activity implements PullToRefreshBase.OnPullEventListener {

	private static final String TAG = "CustomAreaListActivity";

	/**
	 * REQUEST_UPDATE tags the add-area launch and is the only request code that onActivityResult
	 * acts on.
	 */
	private final static int REQUEST_UPDATE = 100;
	private final static int REQUEST_PICK_AREA = 101;

	private String cardId = null;
	private PullToRefreshListView refreshListView;
	protected AbsListView listView;
	/**
	 * Rows that back the adapter. Each load, error or delete assigns this whole list and passes it
	 * to the adapter again, and list clicks index into it.
	 */
	private LinkedList<CircleAreaTable> areas;

	private CircleAreaAdapter adapter;

	/**
	 * Row that the next successful delete response removes. Only one is tracked, so a later delete
	 * request overwrites an earlier one before its response arrives.
	 */
	private CircleAreaTable pendingDeleteItem;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Handed to the HTTP client with the list request so that the server response is also saved to
	 * the database.
	 */
	private LocalProcessor<CircleAreaListBean> localProcessor = new LocalProcessor<CircleAreaListBean>(){

		@Override
		public void save2Local(Context context, CircleAreaListBean obj) {
			saveAreas(context, obj);
		}		

		// Replaces every stored row for cardId with the new bounds, but only when the response
		// count is positive. A null or zero-count response leaves the old rows in place.
		void saveAreas(Context context, CircleAreaListBean listBean) {
			if (listBean == null) return;
			if (listBean.getCount() > 0) {
				LbsDataManager db = LbsDataManager.getInstance(CustomAreaListActivity.this);
				QueryBuilder<CircleAreaTable, Long> builder = db.getQueryBuilder(CircleAreaTable.class);
				builder.orderBy("id", true);
				try {
					Where<CircleAreaTable, Long> where2 = builder.where();
					where2.eq("card_id", cardId);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// Delete first, then insert, so the table ends up holding exactly this response's
				// bounds for the card and no leftovers or duplicates.
				List<CircleAreaTable> list = db.queryList(CircleAreaTable.class, builder);
				if (list != null && list.size() > 0) {
					for (CircleAreaTable oldList : list) {
						db.delete(CircleAreaTable.class, oldList);
					}
				}
				// Rows are inserted in server order, and every row gets the literal timestamp
				// field "time".
				for (CircleAreaBean list1 : listBean.getBounds()) {
					db.insert(CircleAreaTable.class, new CircleAreaTable(cardId, 
							list1.getId(), list1.getName(), list1.getDesc(), 
							list1.getLat(), list1.getLon(),
							list1.getRadius(), "time"));
				}
			}
		}

	};

	private Response.Listener<ResultBean> deleteListener = new Response.Listener<ResultBean>() {
		@Override
		public void onResponse(ResultBean response) {
			handleDeleteResponse(response);
		}

		// Runs only for a succeeded result. It drops pendingDeleteItem from the in-memory list,
		// refreshes the adapter, and then deletes the stored row whose server_id matches.
		private void handleDeleteResponse(ResultBean response) {
			Log.d(TAG, "response: " + response.isSucceed());
			if (response.isSucceed()) {
				areas.remove(pendingDeleteItem);
				adapter.setAreas(areas);
				adapter.notifyDataSetChanged();

				LbsDataManager db = LbsDataManager.getInstance(CustomAreaListActivity.this);
				QueryBuilder<CircleAreaTable, Long> builder = db.getQueryBuilder(CircleAreaTable.class);
				try {
					// server_id is compared as a string, so server id 7 is matched against "7".
					builder.where().eq("server_id", Integer.toString(pendingDeleteItem.getServer_id()));
					db.delete(CircleAreaTable.class, db.queryObject(CircleAreaTable.class, builder));
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private Response.Listener<CircleAreaListBean> loadListener = new Response.Listener<CircleAreaListBean>(){

		@Override
		public void onResponse(CircleAreaListBean response) {
			handleLoadResponse(response);
		}

		// Displays the server bounds directly. The database copy is written separately by
		// localProcessor.
		private void handleLoadResponse(CircleAreaListBean response) {
			Log.d(TAG, "response: " + response.getCount());
			showAreas(response.getBounds());
		}
	};

	/**
	 * Shared by the load and delete requests. Any failure shows the error text and then replaces
	 * the list with the locally stored rows for the card.
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(CustomAreaListActivity.this, ErrorHelper.getErrorMessage(CustomAreaListActivity.this, error), Toast.LENGTH_LONG).show();
			showLocalAreas(loadLocalAreas());
			Log.d(TAG, "cur_items size: " + areas.size()); 
		}
	};

	/**
	 * Reads this card's rows ordered by ascending id, then adds each one to the front of the
	 * result, so the newest id comes first. For example, ids 1, 2, 3 come back as 3, 2, 1. The
	 * result is empty when nothing is stored.
	 */
	private LinkedList<CircleAreaTable> loadLocalAreas() {
		LinkedList<CircleAreaTable> result = new LinkedList<CircleAreaTable>();
		LbsDataManager db = LbsDataManager.getInstance(this);
		QueryBuilder<CircleAreaTable, Long> builder = db.getQueryBuilder(CircleAreaTable.class);
		builder.orderBy("id", true);
		try {
			Where<CircleAreaTable, Long> where2 = builder.where();
			where2.eq("card_id", cardId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		List<CircleAreaTable> list = db.queryList(CircleAreaTable.class, builder);
		if (list != null && list.size() > 0) {
			for (CircleAreaTable item : list) {
				result.addFirst(item);
			}
		}
		return result;
	}

	/**
	 * Converts server beans into table rows for this card, prepending each one, so the server
	 * order is reversed: A, B, C becomes C, B, A. A null or empty input gives an empty list.
	 */
	private LinkedList<CircleAreaTable> toTables(List<CircleAreaBean> list) {
		LinkedList<CircleAreaTable> result = new LinkedList<CircleAreaTable>();
		if (list != null && list.size() > 0) {
			for (CircleAreaBean item : list) {
				result.addFirst(new CircleAreaTable(cardId,
						item.getId(), item.getName(), item.getDesc(),
						item.getLat(), item.getLon(),
						item.getRadius(), "time"));
			}
		}
		return result;
	}

	/**
	 * Requests the card's area list. The results arrive later through localProcessor, loadListener
	 * or errorListener.
	 */
	private void fetchAreas() {
		Map<String, String> requestparam = new ArrayMap<String, String>();
		requestparam.put("cardId", cardId);
		LbsHttpClient.getInstance().getCircleAreaList(this, requestparam, localProcessor, loadListener, errorListener);
	}

	private void showAreas(List<CircleAreaBean> result) {
		areas = toTables(result);
		adapter.setAreas(areas);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The cast holds for the only caller, which passes the LinkedList built by loadLocalAreas.
	 */
	private void showLocalAreas(List<CircleAreaTable> result) {
		areas = (LinkedList<CircleAreaTable>) result; 
		adapter.setAreas(areas);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Sends the same delete request that the dialog's delete branch sends, but it takes the card
	 * id from this activity rather than from the row.
	 */
	public void deleteItem(CircleAreaTable item) {
		Log.d(TAG, "deleteItem: " + item.getArea_name() + item.getId());
		pendingDeleteItem = item;
		Map<String, String> requestparam = new ArrayMap<String, String>();
		requestparam.put("cardId", cardId);
		requestparam.put("id", Integer.toString(item.getServer_id()));
		LbsHttpClient.getInstance().updateClock(this, requestparam, deleteListener, errorListener);
	}

	/**
	 * Refetches only when the add screen returns RESULT_OK with need_update set to true. Other
	 * results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (REQUEST_UPDATE == requestCode && resultCode == RESULT_OK) {
			if (data.getExtras().getBoolean("need_update")) {
				fetchAreas();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_area_list);
		cardId = getIntent().getStringExtra("cardid");
		TextView titleView = (TextView) findViewById(R.id.title);

		titleView.setText(getResources().getString(R.string.safearea));

		ImageButton btnLeft = (ImageButton) findViewById(R.id.image_btn_left);
		if (btnLeft != null) {
			btnLeft.setVisibility(View.VISIBLE);
			btnLeft.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		Button btnAdd = (Button) findViewById(R.id.btn_right);
		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("cardid", cardId);
				CustomAreaListActivity.this.startActivityForResult(intent, REQUEST_UPDATE);
			}
		});
		
		// The fetch is asynchronous, so its callbacks run after onCreate has returned and the
		// adapter below exists by then.
		fetchAreas();

		refreshListView = (PullToRefreshListView) findViewById(R.id.noti_settings_history_listview);
		// Pulling is disabled, so this view acts as a plain list.
		refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		refreshListView.setOnPullEventListener(this);
		listView = refreshListView.getRefreshableView();

		// The adapter starts with whatever areas holds at this point. Each later callback passes
		// it the new list through setAreas.
		adapter = new CircleAreaAdapter(this, areas);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

				// Tapping a row opens a menu. Index 0 edits the area and any other index deletes
				// it.
				AlertDialog.Builder selectBuilder = new AlertDialog.Builder(CustomAreaListActivity.this, AlertDialog.THEME_HOLO_LIGHT);
				selectBuilder.setItems(R.array.area_dialoglist, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){//修改
							Intent intent = new Intent();
							// The click position is shifted down by one before indexing areas, so
							// list row 1 maps to areas[0].
							intent.putExtra("name", areas.get(position - 1).getArea_name());
							intent.putExtra("lat", areas.get(position - 1).getCenter_lat());
							intent.putExtra("lon", areas.get(position - 1).getCenter_lon());
							intent.putExtra("radius", areas.get(position - 1).getRadius());
							CustomAreaListActivity.this.startActivityForResult(intent, REQUEST_PICK_AREA);
						}else{//删除
							// Marks the row before sending the request so that deleteListener can
							// remove it when the server confirms.
							pendingDeleteItem = areas.get(position - 1);
					        Map<String, String> requestparam = new ArrayMap<String, String>();
					        requestparam.put("cardId", areas.get(position - 1).getCard_id());
					        requestparam.put("id", Integer.toString(areas.get(position - 1).getServer_id()));
					        LbsHttpClient.getInstance().updateClock(CustomAreaListActivity.this, requestparam, deleteListener, errorListener);
						}
					}
				});
				selectBuilder.show();

			}
		});
	}

	/**
	 * While the list is in the pull-to-refresh state, sets the pull, release and refreshing
	 * labels, and shows the current time as the last-updated label.
	 */
	@Override
	public void onPullEvent(PullToRefreshBase refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
		if (state.equals(PullToRefreshBase.State.PULL_TO_REFRESH)) {
			refreshView.getLoadingLayoutProxy().setPullLabel("下拉刷新");// 正在拉
			refreshView.getLoadingLayoutProxy().setReleaseLabel("放开以刷新");// 够到松开时的操作
			refreshView.getLoadingLayoutProxy().setRefreshingLabel("正在加载");
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil2.formatDateTime(new Date(System.currentTimeMillis())));// 拉动时的文本
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
