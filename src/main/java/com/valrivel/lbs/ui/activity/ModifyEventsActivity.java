/*
 * Edits an existing reminder event for a card: its stored date, time, title and content are loaded
 * into pickers and text fields and sent back to the server on save. Picker callbacks write into
 * shared date and time fields and redraw a preview line in red. The save button rebuilds a
 * timestamp from those fields and checks it against the current time and the text lengths. If the
 * checks pass, it sends the request and closes the screen without waiting for the reply. The
 * pickers' columns are also resized to fit the screen width.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.valrivel.lbs.http.ErrorHelper;
import com.valrivel.lbs.http.LbsHttpClient;
import com.valrivel.lbs.datafactory.bean.ImportThingsInfoBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class ModifyEventsActivity extends BaseActivity {

	private static final String TAG = ModifyEventsActivity.class.getName();
	/**
	 * Holds the current date and time; month is 1-based here, unlike in the DatePicker, and second
	 * is loaded from the event but never sent.
	 */
	private int year, month, day, hour, minute, second;
	private String monthStr;
	private String dayStr;
	private String hourStr;
	private String minuteStr;
	/**
	 * Both are rebuilt on each save press; timeMillis keeps its previous value if parsing fails,
	 * and it starts at 0.
	 */
	protected String formattedTime;
	protected long timeMillis;
	private PingAnTongUserTable student;
	private Context context;
	private TextView dateText;
	private TimePicker timePicker;
	private ImportThingsInfoBean eventInfo;
	private EditText contentEdit;
	private EditText titleEdit;

	private Button saveButton;
	private String content;

	/**
	 * Shows the value as year-MM-dd HH:mm, padding single digits with a leading zero, so month 3,
	 * day 5, hour 9 and minute 7 appear as 03-05 09:07 after the year; black marks the loaded
	 * value and red marks an edited one.
	 */
	private void updateDateText(int year, int month, int day, int hour, int minute, int color) {
		dateText.setTextColor(color);
		dateText.setText(new StringBuilder().append(year).append("-")
				.append(month < 10 ? "0" + month : month).append("-")
				.append(day < 10 ? "0" + day : day).append(" ")
				.append(hour < 10 ? "0" + hour : hour).append(":")
				.append(minute < 10 ? "0" + minute : minute));
	}

	private void reserved() {
	}

	private void initView() {
		((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.params_importsetting));
		initTitleBar();
		dateText = (TextView) findViewById(R.id.tv_showdate);
		saveButton = (Button) findViewById(R.id.btn_setting_right2);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setText("保存");
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = titleEdit.getText().toString().trim();
				String content1 = contentEdit.getText().toString().trim();
				// Each field is padded to two digits before the fields are joined into the compact
				// string parsed below.
				monthStr = (month < 10 ? "0" + month : month) + "";
				dayStr = (day < 10 ? "0" + day : day) + "";
				hourStr = (hour < 10 ? "0" + hour : hour) + "";
				minuteStr = (minute < 10 ? "0" + minute : minute) + "";
				formattedTime = year + monthStr + dayStr + hourStr + minuteStr + "0";
				try {

					Calendar calendar1 = Calendar.getInstance();
					SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss");
					Date date1;
					date1 = sdf1.parse(formattedTime);
					calendar1.setTime(date1);
					timeMillis = calendar1.getTimeInMillis();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Log.e(TAG, "ddd=" + year + "," + month + "," + day + "," + hour + "," + minute);
				Log.e(TAG, "timeInMillis=" + timeMillis + ",System.currentTimeMillis()=" + System.currentTimeMillis());
				// The checks run in order and only the first failing one is reported: the time
				// must be later than now, title and content must both be non-empty, the title may
				// have at most 14 characters and the content at most 100.
				if (timeMillis <= System.currentTimeMillis()) {
					showMessage("设置时间不能小于当前时间");
				} else if (TextUtils.isEmpty(content1) || TextUtils.isEmpty(title)) {
					Toast.makeText(context, "提醒标题或内容不能为空", Toast.LENGTH_LONG).show();
				} else if (title.length() > 14) {
					Toast.makeText(context, "标题字数不能超过10个字符", Toast.LENGTH_LONG).show();
				} else if (content1.length() > 100) {
					Toast.makeText(context, "内容字数不能超过100个字符", Toast.LENGTH_LONG).show();
				} else {
					// The activity finishes right after sending, so the response toast appears
					// after this screen has closed.
					saveEvent();
					finish();
				}
			}
		});
		DatePicker datePicker = (DatePicker) findViewById(R.id.event_datePicker);
		timePicker = (TimePicker) findViewById(R.id.event_timePicker);
		// Each picker column is narrowed to one sixth of the screen width with a 15-pixel right
		// margin; this assumes each picker's first child wraps a LinearLayout whose children are
		// the columns, and the casts fail on any other view hierarchy.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		LinearLayout ll = (LinearLayout) datePicker.getChildAt(0);
		LinearLayout ll2 = (LinearLayout) ll.getChildAt(0);
		for (int i = 0; i < ll2.getChildCount(); i++) {
			NumberPicker np = (NumberPicker) ll2.getChildAt(i);
			LinearLayout.LayoutParams ll1 = new LinearLayout.LayoutParams(width / 6, LinearLayout.LayoutParams.WRAP_CONTENT);
			ll1.leftMargin = 0;
			ll1.rightMargin = 15;
			np.setLayoutParams(ll1);
		}
		LinearLayout ll4 = (LinearLayout) timePicker.getChildAt(0);
		LinearLayout ll5 = (LinearLayout) ll4.getChildAt(0);
		for (int j = 0; j < ll5.getChildCount(); j++) {
			// The child at index 1 of the time picker row keeps its own layout, and only the other
			// children are resized.
			if (j == 1) {
				continue;
			} else {
				View vTemp = ll5.getChildAt(j);
				LinearLayout.LayoutParams ll6 = new LinearLayout.LayoutParams(width / 6, LinearLayout.LayoutParams.WRAP_CONTENT);
				ll6.leftMargin = 0;
				ll6.rightMargin = 15;
				vTemp.setLayoutParams(ll6);
			}

		}

		// The event's stored values set the starting fields, so eventInfo must already have been
		// read from the intent.
		year = eventInfo.getYear();
		month = eventInfo.getMonth();
		day = eventInfo.getDay();
		hour = eventInfo.getHour();
		minute = eventInfo.getMinute();
		second=eventInfo.getSecond();
		content = eventInfo.getContent();
		Log.i(TAG, "eventsBean::" + year + "," + month + "," + day + "," + hour + "," + minute + ",content=" + content);
		updateDateText(year, month, day, hour, minute, Color.BLACK);
		// DatePicker months count from 0, so the stored 1-based month is shifted down: month 1 is
		// passed as 0.
		datePicker.init(year, month - 1, day, new DateListener());

		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		// Changes from the time picker overwrite hour and minute and redraw the preview in red,
		// keeping the current date fields.
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minuteOfDay) {
				hour = hourOfDay;
				minute = minuteOfDay;
				updateDateText(year, month, day, hourOfDay, minuteOfDay, Color.RED);
			}
		});

		contentEdit = (EditText) findViewById(R.id.et_modify_eventcontent);
		contentEdit.setText(eventInfo.content);
		contentEdit.setOnFocusChangeListener(focusListener);
		titleEdit = (EditText) findViewById(R.id.et_event_title);
		titleEdit.setText(eventInfo.title);
		titleEdit.setOnFocusChangeListener(focusListener);
	}

	/**
	 * When a field gains focus, its hint is stored in the view's tag and then cleared; on losing
	 * focus the hint is restored from that tag, so a focus gain must come first and the hint must
	 * be non-null at that point.
	 */
	protected void toggleHint(EditText editText, boolean hasFocus) {
		if (hasFocus) {
			editText.setTag(editText.getHint().toString());
			editText.setHint("");
		} else {
			editText.setHint(editText.getTag().toString());
		}
	}

	/**
	 * Sends the card and user ids, the event index, the year unpadded, month, day, hour and minute
	 * padded to two digits, a fixed second of 0, and the trimmed title and content through the
	 * shared LbsHttpClient; a non-null response shows a success toast and an error shows
	 * ErrorHelper's message.
	 */
	protected void saveEvent() {
		Map<String, String> params = new ArrayMap<String, String>();
		params.put("cardId", student.getCardid());
		params.put("userId", student.getUserId());
		params.put("index", "" + eventInfo.getIndex());
		params.put("year", "" + year);
		params.put("month", (month < 10 ? "0" + month : month) + "");
		params.put("day", (day < 10 ? "0" + day : day) + "");
		params.put("hour", (hour < 10 ? "0" + hour : hour) + "");
		params.put("minute", (minute < 10 ? "0" + minute : minute) + "");
		params.put("second", "0");
		params.put("title", titleEdit.getText().toString().trim());
		params.put("content", contentEdit.getText().toString().trim());

		Log.e(TAG, "ModifyEvents == requestparam:" + params.get("cardId") + "," + params.get("userId") + "," + params.get("index") + "," + params.get("year") + "," + params.get("month")
				+ params.get("day") + "," + params.get("hour") + "," + params.get("minute") + params.get("title") + "," + params.get("content"));

		Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>() {

			@Override
			public void onResponse(CodeMessage response) {
				if (response != null) {
					Log.e(TAG, "ModifyEvents==onResponse>>>" + response.toString());
					Toast.makeText(context, "修改成功", Toast.LENGTH_LONG).show();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(context, ErrorHelper.getErrorMessage(context, error), Toast.LENGTH_LONG).show();
			}
		};
		LbsHttpClient.getInstance().lockDevice(context, params, listener, errorListener); 
	}

	private class DateListener implements DatePicker.OnDateChangedListener {
		@Override
		public void onDateChanged(DatePicker view, int year_, int monthOfYear, int dayOfMonth) {
			year = year_;
			day = dayOfMonth;
			// The picker reports months from 0, so one is added to keep month 1-based as the rest
			// of the class expects: 0 becomes 1.
			month = monthOfYear + 1;
			Log.e(TAG, "DateListener:" + year + "-" + month + "-" + dayOfMonth);
			updateDateText(year_, month, dayOfMonth, hour, minute, Color.RED);
		}
	}

	/**
	 * Created with the instance, so it is ready when initView attaches it; it checks the view id
	 * and toggles the hint of the matching field.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			switch (v.getId()) {

			case R.id.et_event_title:
				toggleHint(titleEdit, hasFocus);
				break;
			case R.id.et_modify_eventcontent:
				toggleHint(contentEdit, hasFocus);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_modify_events);
		context = this;
		Intent intent = getIntent();
		// eventInfo and student must be read before initView, which uses eventInfo for its
		// starting values.
		eventInfo = (ImportThingsInfoBean) intent.getSerializableExtra("events");
		student = (PingAnTongUserTable) intent.getSerializableExtra("student");
		initView();
		reserved();
	}
}
