/*
 * Lists a student's important events and colours each one by whether its time has passed. Every
 * onResume clears the list, shows a progress dialog and requests the events by cardId and userId;
 * the success listener copies them into events, which EventsAdapter renders. The add button opens
 * AddImportEventsActivity with the student and the current count. Tapping a row opens
 * ModifyEventsActivity with that event.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.valrivel.lbs.http.ErrorHelper;
import com.valrivel.lbs.http.LbsHttpClient;
import com.valrivel.lbs.http.LbsRequest;
import com.valrivel.lbs.datafactory.bean.ImportThingsInfoBean;
import com.valrivel.lbs.datafactory.bean.ImportantThingsBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The pull-to-refresh callbacks only update the last-updated label; loading happens in onResume.
 */
public class ImportantThingsActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2<View> {
	private PingAnTongUserTable student;

	private static final String TAG = ImportantThingsActivity.class.getName();
	private Context context;

	private ListView listView;
	private TextView emptyView;
	/**
	 * Scratch reference that getView overwrites for every row it renders.
	 */
	private ImportThingsInfoBean currentItem;
	private List<ImportThingsInfoBean> events = new ArrayList<ImportThingsInfoBean>();
	private EventsAdapter adapter;
	private String lastUpdateLabel;
	private ImageView addButton;
	/**
	 * Count from the latest response, set to 0 when it is empty, and passed to the add page.
	 */
	private int eventCount;

	/**
	 * The yyyyMMddHHmmss key of the row getView rendered most recently.
	 */
	private String eventTimeKey;

	/**
	 * 重新加载列表
	 */
	private void reloadEvents() {
		// Clearing and notifying before the request removes stale rows while the progress dialog
		// is shown.
		events.clear();
		adapter.notifyDataSetChanged();
		showProgressDialog("正在加载中......");
		loadEvents();

	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.params_importsetting));
		super.setupTitleBar();
		 emptyView = (TextView) findViewById(R.id.events_nothing);
		listView = (ListView) findViewById(R.id.lv_importthingslist);
		// Built and attached only once; later calls just refresh it.
		if (adapter == null) {
			adapter = new EventsAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		addButton = (ImageView) findViewById(R.id.iv_addevents);
		addButton.setVisibility(View.VISIBLE);
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// 跳转到添加重要事项页面
				Intent intent = new Intent();
				intent.putExtra("student", student);
				intent.putExtra("count", eventCount);
				intent.setClass(context, AddImportEventsActivity.class);
				startActivity(intent);

			

			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.e(TAG, "onItemClick==position==" + position);
				Intent intent = new Intent();
				intent.setClass(context, ModifyEventsActivity.class);
				intent.putExtra("student", student);
				Bundle b = new Bundle();
				// The click position indexes events directly, because the adapter is backed by the
				// same list in the same order.
				b.putSerializable("events", events.get(position));
				intent.putExtras(b);
				startActivity(intent);
			}
		});
		
	}

	/**
	 * Holds the request returned by LbsHttpClient; the success listener fills the list only once
	 * this is non-null.
	 */
	LbsRequest<ImportantThingsBean> request = null;

	/**
	 * 加载列表信息
	 */
	private void loadEvents() {

		// 请求成功回调
		Response.Listener<ImportantThingsBean> listener = new Response.Listener<ImportantThingsBean>() {
			@Override
			public void onResponse(ImportantThingsBean response) {

				Log.e(TAG, "getImportThings()>>>>>>>>>response==" + (response == null));
				// An empty result dismisses the dialog, zeroes the count and shows the empty view;
				// the early return below leaves the list as reloadEvents cleared it.
				if (response.getCount() == 0) {

					dismissProgressDialog();
					eventCount = 0;
					emptyView.setVisibility(View.VISIBLE);
					
				}
				if (request != null) {

					if (response.getCount() == 0)
						return;
					// A non-empty result hides the empty view and replaces the contents of events
					// with the response data.
					emptyView.setVisibility(View.GONE);
					dismissProgressDialog();
					eventCount =response.getCount();
					List<ImportThingsInfoBean> list = response.getData();
					ImportThingsInfoBean info = null;

					Log.e(TAG, "eventsCounts==" + eventCount);
					events.clear();
					for (int i = 0; i < list.size(); i++) {
						info = list.get(i);
						events.add(info);
						Log.e(TAG, "thingsInfo==" + info.toString());

					}

					adapter.notifyDataSetChanged();

				}

			}
		};
		// 请求失败回调
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the dialog closes and a toast explains why; the list stays empty.
				dismissProgressDialog();
				Toast.makeText(context, ErrorHelper.getErrorMessage(context, error), Toast.LENGTH_SHORT).show();
			}
		};
		// 请求所需参数
		Map<String, String> param = new ArrayMap<String, String>();
		// Needs the student passed in the intent extra.
		param.put("cardId", student.getCardid());
		param.put("userId", student.getUserId());
		Log.e(TAG, "cardid=" + student.getCardid() + "userId=" + student.getUserId());

		// 向服务器发送请求
		request = LbsHttpClient.getInstance().getImportantThings(context, param, null, listener, errorListener);


	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_importthings_setting);
		student = (PingAnTongUserTable) getIntent().getSerializableExtra("student");
		context = this;
		initViews();

	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<View> refreshView) {

		// A pull-down stamps the current time as the label; a pull-up reuses the last stamp, which
		// is null if no pull-down has happened yet.
		lastUpdateLabel = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(lastUpdateLabel);

	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<View> refreshView) {

		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(lastUpdateLabel);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume makes edits from the add and modify pages show up on return.
		reloadEvents();

	}

	private class EventsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public Object getItem(int position) {
			return events.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final EventViewHolder holder;
			// A new row is inflated only when no recycled view exists; recycled rows reuse their
			// views through the tag.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_set_importthings, null);
				holder = new EventViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_events_title);
				holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
				holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rl_item_events);
				convertView.setTag(holder);
			} else {
				holder = (EventViewHolder) convertView.getTag();
			}

			currentItem = events.get(position);
			
			holder.titleView.setText(currentItem.title);

			String years = "" + currentItem.year;

			// Zero-pads to two digits, so month 3 becomes "03" and 12 stays "12"; days, hours,
			// minutes and seconds follow the same rule.
			String months = currentItem.month < 10 ? "0" + currentItem.month : currentItem.month + "";
			String days = currentItem.day < 10 ? "0" + currentItem.day : currentItem.day + "";
			String hours = currentItem.hour < 10 ? "0" + currentItem.hour : currentItem.hour + "";
			String minutes = currentItem.minute < 10 ? "0" + currentItem.minute : currentItem.minute + "";
			String seconds = currentItem.second < 10 ? "0" + currentItem.second : currentItem.second + "";
			String dateStr = years + "-" + months + "-" + days + " " + hours + ":" + minutes + ":" + seconds;

			holder.dateView.setText(dateStr);
			eventTimeKey = years + months + days + hours + minutes + seconds;

			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

			long time =0L;
			try {
				// A parse failure leaves time at 0, which is before now, so the row is drawn as
				// past.
				calendar.setTime(sdf.parse(eventTimeKey));
				time = calendar.getTimeInMillis();
			} catch (ParseException e) {

				e.printStackTrace();
			}
			// Past events get grey text and the remind_yes background; future ones get red text
			// and remind_no.
			if (time < System.currentTimeMillis()) {
				holder.dateView.setTextColor(Color.parseColor("#666666"));
				holder.itemLayout.setBackgroundResource(R.drawable.remind_yes);
			} else {

				holder.dateView.setTextColor(Color.parseColor("#f05948"));
				holder.itemLayout.setBackgroundResource(R.drawable.remind_no);
			}
			return convertView;
		}
	}

	/**
	 * Caches a row's views so recycled rows skip findViewById.
	 */
	private class EventViewHolder {
		TextView titleView;
		TextView dateView;
		RelativeLayout itemLayout;
	}
}
