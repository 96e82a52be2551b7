/*
 * Lets the user pick a location reporting interval for a card from a fixed list of minute options
 * and send it to the server. The activity reads the current interval and a student record from its
 * intent, then marks the matching row. When a row is clicked, the adapter's click handler stores
 * the new value in the shared interval field, moves the single check mark and redraws the list.
 * The confirm button sends the value through the shared LbsHttpClient, and only while the interval
 * is non-zero.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.lbs.http.ErrorHelper;
import com.valrivel.lbs.http.LbsHttpClient;
import com.valrivel.lbs.http.LbsRequest;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationIntervalActivity extends BaseActivity {

	/**
	 * Holds the chosen option in minutes times 60 and is read from the "interval" extra with 0 as
	 * the default; while it is 0 nothing is selected and the confirm button sends nothing.
	 */
	private int interval;

	private ListView intervalList;

	private Context context;

	LbsRequest<CodeMessage> request = null;

	private String tag = "LocationIntervalActivity";// TAG
	private PingAnTongUserTable student;

	private LocalProcessor<CodeMessage> localProcessor = new LocalProcessor<CodeMessage>() {

		@Override
		public void save2Local(Context ctx, CodeMessage data) {
		}
	};
	private IntervalAdapter adapter;
	private List<Integer> intervalOptions = new ArrayList<Integer>();
	/**
	 * Maps each row index of intervalOptions to whether that row shows as selected; initView fills
	 * every index, so the unboxing get() calls in getView and the click listener always find a
	 * value, and selectInterval keeps at most one entry true.
	 */
	private HashMap<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();
	

	private void initView() {
		((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.params_locinterval));
		initTitleBar();
		Button right = (Button) findViewById(R.id.btn_setting_right2);
		right.setVisibility(View.VISIBLE);
		right.setText("确定");
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (interval != 0) {
					saveInterval();
				}
			}
		});
		intervalList = (ListView) findViewById(R.id.lv_locationtime);
		intervalOptions.add(1);
		intervalOptions.add(3);
		intervalOptions.add(5);
		intervalOptions.add(10);
		intervalOptions.add(15);
		intervalOptions.add(30);
		intervalOptions.add(60);
		// Preselects the row whose minutes times 60 equals the incoming interval, so an extra of
		// 600 checks the 10-minute row; a value matching no option leaves every row unchecked.
		for (int i = 0; i < intervalOptions.size(); i++) {
			if (interval == (intervalOptions.get(i) * 60)) {
				checkedStates.put(i, true);
			} else {
				checkedStates.put(i, false);
			}
		}

		adapter = new IntervalAdapter();
		intervalList.setAdapter(adapter);

	}

	private void clearChecked() {
		for (int i = 0; i < intervalOptions.size(); i++) {
			checkedStates.put(i, false);
		}
	}

	/**
	 * Sends the card id, user id and current interval as strings through the shared LbsHttpClient;
	 * a non-null response shows a success toast, and an error is turned into a readable message by
	 * ErrorHelper.
	 */
	private void saveInterval() {
		Map<String, String> params = new ArrayMap<String, String>();
		params.put("cardId", student.getCardid());
		params.put("userId", student.getUserId());
		params.put("interval", "" + interval);
		
		Log.e(tag, "updateLocInterval == requestparam:" + params.get("cardId") + ","
				+ params.get("userId") + "," + params.get("interval") );

		Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>() {

			@Override
			public void onResponse(CodeMessage response) {
				if (response != null) {
					showToast("设置成功", 0);
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(LocationIntervalActivity.this, ErrorHelper.getErrorMessage(LocationIntervalActivity.this, error), Toast.LENGTH_LONG).show();
			}
		};
		LbsHttpClient.getInstance().unbindDevice(this, params, listener, errorListener);
	}

	private void selectInterval(int position) {
		clearChecked();
		checkedStates.put(position, true);
	}

	private class IntervalAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return intervalOptions.size();
		}

		@Override
		public Object getItem(int position) {
			return intervalOptions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder2 holder;
			// Recycled row views keep their label and check image in a ViewHolder2 tag, so the
			// view lookups run only when a row is first inflated.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_set_locinterval, null);
				holder = new ViewHolder2();
				holder.label = (TextView) convertView.findViewById(R.id.tv_set);
				holder.checkBox = (ImageView) convertView.findViewById(R.id.iv_checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder2) convertView.getTag();
			}
			holder.label.setText(intervalOptions.get(position) + "分钟");
			if (checkedStates.get(position)) {
				holder.label.setTextColor(Color.parseColor("#45aef5"));
				holder.checkBox.setVisibility(View.VISIBLE);
			} else {
				holder.label.setTextColor(Color.BLACK);
				holder.checkBox.setVisibility(View.GONE);
			}
			// The click listener is set on the whole ListView from inside getView, so each drawn
			// row replaces it with an equivalent one; a click on the already checked row is
			// ignored, while any other row stores its minutes times 60 (15 gives 900), moves the
			// single check there and redraws the list.
			intervalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> listView, View itemView, int itemPosition, long id) {
					if (!checkedStates.get(itemPosition)) {
						interval = intervalOptions.get(itemPosition)*60;
						selectInterval(itemPosition);
						adapter.notifyDataSetChanged();
					}
				}
			});

			return convertView;
		}
	}

	private class ViewHolder2 {
		TextView label;
		ImageView checkBox;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_location_interval);
		context = this;
		Log.e(tag, "onCreate");
		Intent intent = getIntent();
		// interval and student must be read before initView, which derives the checked row from
		// interval; context must also be set first because the adapter inflates rows with it.
		interval = intent.getIntExtra("interval", 0);
		student = (PingAnTongUserTable) intent.getSerializableExtra("student");
		initView();
	}
}
