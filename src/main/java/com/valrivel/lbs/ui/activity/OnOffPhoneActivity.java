/*
 * Lets the user edit a device's scheduled power-on and power-off times and whether that schedule
 * is enabled, then sends all three to the server. onCreate reads the student record and the
 * current schedule from the launching intent, and onResume paints the toggle and the times from
 * those values. The toggle and the two time views drive one shared picker panel. The two save
 * views write a picked time into powerOnTime or powerOffTime, and the save button merges those
 * picks with the intent values before calling updateTimerOnOff, which posts them through
 * LbsHttpClient.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.valrivel.lbs.http.ErrorHelper;
import com.valrivel.lbs.http.LbsHttpClient;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件描述：定时开关机
 * 
 */
public class OnOffPhoneActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * Set to this activity in onCreate before initViews runs, so the listeners' toasts and the
	 * HTTP call can use it.
	 */
	private Context context;
	private TextView powerOnTimeView, powerOffTimeView, saveOnTimeView,
			saveOffTimeView, timeTipView;
	private ImageView toggleImage;
	/**
	 * Mirrors the toggle image and is true while the schedule is shown as enabled. onResume sets
	 * it from scheduleState, and each toggle click flips it after updating scheduleState.
	 */
	private boolean isPowerOn;
	private Button saveButton;
	private TimePicker timePicker;
	// 根据日期时间选择器获取的开机时间和关机时间
	private String powerOnTime, powerOffTime;
	private static final String TAG = OnOffPhoneActivity.class.getName();
	/**
	 * Values of schedule_state: "1" enables the timer and "0" disables it. onResume compares the
	 * intent value against STATE_ON, and the toggle writes one of these two into scheduleState.
	 */
	private String STATE_ON = "1", STATE_OFF = "0";
	/**
	 * Values passed in by the launching screen. scheduleOn and scheduleOff are the fallbacks used
	 * when the user has not picked a new time, and scheduleState is what updateTimerOnOff sends.
	 */
	private String scheduleOn, scheduleOff, scheduleState;
	private PingAnTongUserTable student;

	/**
	 * 注释：初始化view
	 */
	private void initViews() {
		((TextView) findViewById(R.id.title)).setText(this.getResources()
				.getString(R.string.params_onandoff2));
		super.initBackButton();
		// The shared title-bar button is reused as the save action, and onClick routes its id to
		// the upload branch.
		saveButton = (Button) findViewById(R.id.btn_setting_right2);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setText("保存");
		saveButton.setOnClickListener(this);
		toggleImage = (ImageView) findViewById(R.id.iv_onandoff);
		toggleImage.setOnClickListener(this);
		powerOnTimeView = (TextView) findViewById(R.id.tv_show_poweron_time);
		powerOnTimeView.setOnClickListener(this);
		powerOffTimeView = (TextView) findViewById(R.id.tv_show_poweroff_time);
		powerOffTimeView.setOnClickListener(this);
		// 取消设置时间
		findViewById(R.id.tv_hide_timepicker).setOnClickListener(this);
		timeTipView = (TextView) findViewById(R.id.tv_bottom_settimetip);

		// One picker serves both times: the tv_show_* clicks decide which save view is visible,
		// and that visible view decides which field receives the picked value.
		timePicker = (TimePicker) findViewById(R.id.timersett_timepicker);
		// 保存开机时间的时间选择
		saveOnTimeView = (TextView) findViewById(R.id.tv_save_ontime);
		SaveTimeClickListener saveTimeListener = new SaveTimeClickListener();
		saveOnTimeView.setOnClickListener(saveTimeListener);
		// 设置关机时间
		saveOffTimeView = (TextView) findViewById(R.id.tv_save_offtime);
		saveOffTimeView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int hour = timePicker.getCurrentHour();
				int minute = timePicker.getCurrentMinute();
				// Zero-pads each part to two digits, so hour 7 and minute 5 become "07:05" while
				// 21 and 30 stay "21:30". The ternary yields either a String or an int, and string
				// concatenation handles both.
				powerOffTimeView.setText((hour < 10 ? "0" + hour : hour) + ":"
						+ (minute < 10 ? "0" + minute : minute));
				// Reading back the formatted text keeps powerOffTime identical to what is shown.
				// Once this is non-null, the save button uses it instead of scheduleOff.
				powerOffTime = powerOffTimeView.getText().toString();
				Log.d("OnChangeListener", "时间：" + hour + ":" + minute);
				Toast.makeText(context, "时间：" + hour + ":" + minute,
						Toast.LENGTH_SHORT).show();
				// Hides the picker panel once the time is taken, the same way the cancel view
				// does.
				findViewById(R.id.rl_settingtimer).setVisibility(View.GONE);

			}
		});
		// Makes the picker report hours 0–23, which the two-digit HH:mm text depends on.
		timePicker.setIs24HourView(true);
		TimeChangeLogger timeChangeListener = new TimeChangeLogger();
		timePicker.setOnTimeChangedListener(timeChangeListener);
	}

	// 保存开机时间选择器的数字
	class SaveTimeClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			int hour = timePicker.getCurrentHour();
			int minute = timePicker.getCurrentMinute();
			// Same formatting as the power-off save: hour 6 and minute 0 give "06:00". That string
			// becomes powerOnTime and overrides scheduleOn on the next save.
			powerOnTimeView.setText((hour < 10 ? "0" + hour : hour) + ":"
					+ (minute < 10 ? "0" + minute : minute));
			powerOnTime = powerOnTimeView.getText().toString();
			Log.d("OnChangeListener", "时间：" + hour + ":" + minute);
			Toast.makeText(context, "时间：" + hour + ":" + minute,
					Toast.LENGTH_SHORT).show();
			findViewById(R.id.rl_settingtimer).setVisibility(View.GONE);

		}
	}

	// 时间选择变化时打印日志
	class TimeChangeLogger implements TimePicker.OnTimeChangedListener {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			System.out.println("h:" + hourOfDay + " m:" + minute);
		}
	}

	/**
	 * 网路请求 注释：设备开关机定时设置
	 * 
	 */
	private void updateTimerOnOff(String poweron, String poweroff) {
		// Builds a form with three entries. "data" holds a JSON array with one object of on_time,
		// off_time and schedule_state, serialized to a string; cardId and userId come from
		// student.
		Map<String, String> requestparam = new ArrayMap<String, String>();
		JSONArray jsonArray = new JSONArray();
		JSONObject dataJson = new JSONObject();
		try {
			// With org.json, putting a null value removes the key instead of storing it. A
			// schedule time that was set neither by the intent nor by the picker is therefore left
			// out of the object.
			dataJson.put("on_time", poweron);
			dataJson.put("off_time", poweroff);
			dataJson.put("schedule_state", scheduleState);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsonArray.put(dataJson);
		requestparam.put("data", jsonArray.toString());
		requestparam.put("cardId", student.getCardid());
		requestparam.put("userId", student.getUserId());
		Log.e(TAG,
				"updateTimerOnOFF == requestparam:"
						+ requestparam.get("cardId") + ","
						+ requestparam.get("userId") + ","
						+ requestparam.get("data"));
		// Only a non-null reply produces the success toast. The fields are not updated from the
		// reply, so a second save sends the same merged values.
		Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>() {
			@Override
			public void onResponse(CodeMessage response) {
				if (response != null) {
					Log.e(TAG, "updateTimerOnOFF==onResponse>>>"
							+ response.toString());
					showToast("设置成功", Toast.LENGTH_SHORT);
				}
			}
		};
		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// ErrorHelper turns the error into a user-facing message, which is shown for the
				// long duration; nothing is retried.
				Toast.makeText(context, ErrorHelper.getErrorMessage(OnOffPhoneActivity.this, error), Toast.LENGTH_LONG).show();
			}
		};
		LbsHttpClient.getInstance().checkDevice(context, requestparam, listener, errorListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_onandoff:// 切换定时开关机状态
			// Turning off hides both the time row and the picker and marks the schedule "0".
			// Turning on only shows the time row and marks it "1". Nothing is sent until the save
			// button is pressed.
			if (isPowerOn) {
				toggleImage.setImageResource(R.drawable.pset_toggle_off);
				findViewById(R.id.ll_showtimer).setVisibility(View.GONE);
				findViewById(R.id.rl_settingtimer).setVisibility(View.GONE);
				scheduleState = STATE_OFF;
			} else {
				toggleImage.setImageResource(R.drawable.pset_toggle_on);
				findViewById(R.id.ll_showtimer).setVisibility(View.VISIBLE);
				scheduleState = STATE_ON;
			}
			isPowerOn = !isPowerOn;
			break;
		case R.id.tv_show_poweron_time:
			// 保存手机开机时间的按钮
			powerOnTimeView.setText("");
			// Only the on-time save view is shown, so the picker value goes to powerOnTime.
			saveOnTimeView.setVisibility(View.VISIBLE);
			saveOffTimeView.setVisibility(View.GONE);
			findViewById(R.id.rl_settingtimer).setVisibility(View.VISIBLE);
			timeTipView.setText("设置开机时间");
			break;
		case R.id.tv_show_poweroff_time:
			// 保存手机关机时间的按钮
			powerOffTimeView.setText("");
			saveOnTimeView.setVisibility(View.GONE);
			saveOffTimeView.setVisibility(View.VISIBLE);
			findViewById(R.id.rl_settingtimer).setVisibility(View.VISIBLE);
			timeTipView.setText("设置关机时间");
			break;
		case R.id.tv_hide_timepicker:
			// 取消设置时间
			findViewById(R.id.rl_settingtimer).setVisibility(View.GONE);
			break;
		case R.id.btn_setting_right2:
			// 未重新选择的时间沿用原有设置
			if (powerOnTime == null && powerOffTime == null) {
				updateTimerOnOff(scheduleOn, scheduleOff);
			} else if (powerOnTime == null && powerOffTime != null) {
				updateTimerOnOff(scheduleOn, powerOffTime);
			} else if (powerOnTime != null && powerOffTime == null) {
				updateTimerOnOff(powerOnTime, scheduleOff);
			} else {
				updateTimerOnOff(powerOnTime, powerOffTime);
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_timer_onoff);
		Intent intent = getIntent();
		// These extras are read before initViews and onResume, which both depend on them; a
		// missing schedule extra leaves its field null.
		student = (PingAnTongUserTable) intent.getSerializableExtra("student");
		scheduleOn = intent.getStringExtra("schedule_on");
		scheduleOff = intent.getStringExtra("schedule_off");
		scheduleState = intent.getStringExtra("schedule_state");
		context = this;
		initViews();
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so the toggle and time text are redrawn from scheduleState,
		// scheduleOn and scheduleOff. When the schedule is off, the times are not written.
		if (STATE_ON.equals(scheduleState)) {
			toggleImage.setImageResource(R.drawable.pset_toggle_on);
			findViewById(R.id.ll_showtimer).setVisibility(View.VISIBLE);
			powerOnTimeView.setText(scheduleOn);
			powerOffTimeView.setText(scheduleOff);
			isPowerOn = true;
		} else {
			toggleImage.setImageResource(R.drawable.pset_toggle_off);
			findViewById(R.id.ll_showtimer).setVisibility(View.GONE);
			isPowerOn = false;
		}
		super.onResume();
	}
}
