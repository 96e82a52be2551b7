/*
 * Shows and edits a device alarm for the user passed in the intent: a time, a weekly rule of seven
 * day flags and an on/off switch. On each resume it fetches the saved alarm over HTTP and spreads
 * the rule's eight characters into per-day fields, selection flags and view styles. Taps on the
 * day labels and the switch change those same fields. The save button joins them back into an
 * eight-character rule, reads the time text that the time picker keeps updated, and posts both as
 * a one-element JSON array.
 */
package com.valrivel.lbs.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.valrivel.lbs.http.LbsRequest;
import com.valrivel.lbs.datafactory.bean.ClockBean;
import com.valrivel.lbs.datafactory.bean.ClockInfoBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClockSettingActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = ClockSettingActivity.class.getName();
	private Context context;
	private boolean toggleOn;
	private ImageView toggleImage;
	private TextView settingKeyView;
	private RelativeLayout timeSettingLayout;
	private TextView tvSun;
	private TextView tvMon;
	private TextView tvTues;
	private TextView tvWed;
	private TextView tvThur;
	private TextView tvFri;
	private TextView tvSat;
	private TextView sunTip;
	private TextView monTip;
	private TextView tuesTip;
	private TextView wedTip;
	private TextView thurTip;
	private TextView friTip;
	private TextView satTip;
	private TextView clockTimeText;
	private TextView hideView;
	private TextView clockTimeView;
	private TimePicker timePicker;
	private Button saveButton;
	private PingAnTongUserTable user;
	/**
	 * Scratch result of toggleDayStyle; each onClick day case copies it into the matching day rule
	 * right after the call.
	 */
	String dayState;
	/**
	 * Each selected flag mirrors whether its day rule is onValue; toggleDayStyle reads it as the
	 * state before the tap.
	 */
	private boolean sunSelected;
	private boolean monSelected;
	private boolean tuesSelected;
	private boolean wedSelected;
	private boolean thurSelected;
	private boolean friSelected;
	private boolean satSelected;
	/**
	 * Rule characters: "1" marks a chosen day or the switch turned on, "0" the opposite.
	 */
	private String onValue = "1";
	private String offValue = "0";
	/**
	 * Day rules start off, so if no rule loads, a save sends every day as unselected.
	 */
	String sunRule = offValue;
	String monRule = offValue;
	String tuesRule = offValue;
	String wedRule = offValue;
	String thurRule = offValue;
	String friRule = offValue;
	String satRule = offValue;
	private String alarmTime;
	/**
	 * ruleToggle becomes the eighth rule character; rule holds the last loaded rule and
	 * selectedTime the HH:mm text read at save.
	 */
	private String rule, selectedTime, ruleToggle = offValue;

	/**
	 * Assigned from getClock; the load listener ignores responses while it is null.
	 */
	LbsRequest<ClockBean> clockRequest = null;
	List<ClockInfoBean> clockInfos = new ArrayList<ClockInfoBean>();
	/**
	 * Built by the save button and read by saveClockTime, so that method relies on a save click
	 * having run first.
	 */
	private StringBuffer ruleBuffer;

	/**
	 * Flips one day's look from its state before the tap. A selected day turns gray with its tip
	 * hidden and yields offValue; an unselected day turns blue with its tip shown and yields
	 * onValue. With sunSelected false, a tap makes the label blue and returns "1". The result is
	 * also left in dayState.
	 */
	private String toggleDayStyle(TextView view, boolean checked, TextView view2) {
		if (checked) {
			view.setBackgroundResource(R.drawable.roundbg_gray);
			view.setTextColor(Color.parseColor("#808080"));
			view2.setVisibility(View.GONE);
			dayState = offValue;
		} else {
			view.setBackgroundResource(R.drawable.roundbg_blue);
			view.setTextColor(Color.WHITE);
			view2.setVisibility(View.VISIBLE);
			dayState = onValue;
		}
		return dayState;
	}

	/**
	 * Paints a day from a loaded rule character; any value other than onValue or offValue leaves
	 * the views as they were.
	 */
	private void applyDayState(String rule, TextView textView, TextView tip) {
		if (rule.equals(onValue)) {
			textView.setBackgroundResource(R.drawable.roundbg_blue);
			textView.setTextColor(Color.WHITE);
			tip.setVisibility(View.VISIBLE);
		} else if (rule.equals(offValue)) {
			textView.setBackgroundResource(R.drawable.roundbg_gray);
			textView.setTextColor(Color.parseColor("#808080"));
			tip.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds the title bar, save button, toggle, day labels, tips and time picker to their
	 * listeners; onCreate calls it after setContentView, which these lookups need.
	 */
	@SuppressLint("CutPasteId") private void initViews() {
		((TextView) findViewById(R.id.title)).
				setText(getResources().getString(R.string.params_clocksetting));
		super.initTitleBar();
		saveButton = (Button) findViewById(R.id.btn_setting_right2);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setText("保存");
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The rule joins Sunday through Saturday and then the switch, so Sunday and
				// Saturday on with the switch on gives "10000011".
				selectedTime = clockTimeText.getText().toString().trim();
				StringBuffer rule_buffer = new StringBuffer(sunRule);
				ruleBuffer = rule_buffer.append(monRule).append(tuesRule)
						.append(wedRule).append(thurRule).append(friRule)
						.append(satRule).append(ruleToggle);
				saveClockTime();
			}
		});
		toggleImage = (ImageView) findViewById(R.id.iv_clock_toggle);
		toggleImage.setOnClickListener(this);
		clockTimeText = (TextView) findViewById(R.id.tv_clocktime);
		settingKeyView = (TextView) findViewById(R.id.tv_settingkey);
		sunTip = (TextView) findViewById(R.id.tv_suntip);
		monTip = (TextView) findViewById(R.id.tv_montip);
		tuesTip = (TextView) findViewById(R.id.tv_tuestip);
		wedTip = (TextView) findViewById(R.id.tv_wedtip);
		thurTip = (TextView) findViewById(R.id.tv_thurtip);
		friTip = (TextView) findViewById(R.id.tv_fritip);
		satTip = (TextView) findViewById(R.id.tv_sattip);
		timeSettingLayout = (RelativeLayout) findViewById(R.id.rl_settingtime_clockset);
		tvSun = (TextView) findViewById(R.id.tv_sun);
		tvSun.setOnClickListener(this);
		tvMon = (TextView) findViewById(R.id.tv_mon);
		tvMon.setOnClickListener(this);
		tvTues = (TextView) findViewById(R.id.tv_tues);
		tvTues.setOnClickListener(this);
		tvWed = (TextView) findViewById(R.id.tv_wed);
		tvWed.setOnClickListener(this);
		tvThur = (TextView) findViewById(R.id.tv_thur);
		tvThur.setOnClickListener(this);
		tvFri = (TextView) findViewById(R.id.tv_fri);
		tvFri.setOnClickListener(this);
		tvSat = (TextView) findViewById(R.id.tv_sat);
		tvSat.setOnClickListener(this);
		hideView = (TextView) findViewById(R.id.tv_hide);
		hideView.setOnClickListener(this);
		// Looks up the same id as clockTimeText, so both fields hold one view.
		clockTimeView = (TextView) findViewById(R.id.tv_clocktime);
		timePicker = (TimePicker) findViewById(R.id.clock_timePicker);
		timePicker.setIs24HourView(true);
		// Each picker change is written into clockTimeText, which is the text the save button
		// reads.
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hour, int minute) {
				updateTimeText(hour, minute);
			}
		});
	}

	/**
	 * Requests the saved alarm for the user's card and user id. The success listener applies it to
	 * the fields and views; the error listener hides the progress and toasts a message.
	 */
	private void loadClockInfo() {
		Response.Listener<ClockBean> clockListener = new Response.Listener<ClockBean>() {
			public void onResponse(ClockBean clock) {
				if (clockRequest != null && clock.getData() != null) {
					hideProgress();
					List<ClockInfoBean> clockList = clock.getData();
					// Each entry overwrites alarmTime and rule, so only the last item in the list
					// takes effect.
					for (int i = 0; i < clockList.size(); i++) {
						ClockInfoBean info = clockList.get(i);
						alarmTime = info.getAlarm_time();
						rule = info.getRule();
					}
					Log.e(TAG,
							"getClockInfo()>>>onResponse===rule:"
									+ rule
									+ ",alarm_time=="
									+ alarmTime);
					// A rule is applied only if it has exactly eight characters: indexes 0 to 6
					// are Sunday to Saturday and index 7 is the switch. With "10000011", Sunday,
					// Saturday and the switch come on. Any other length leaves the day fields as
					// they were.
					if (rule != null && rule.length() == 8) {
						sunRule = "" + rule.charAt(0);
						monRule = "" + rule.charAt(1);
						tuesRule = "" + rule.charAt(2);
						wedRule = "" + rule.charAt(3);
						thurRule = "" + rule.charAt(4);
						friRule = "" + rule.charAt(5);
						satRule = "" + rule.charAt(6);
						ruleToggle = "" + rule.charAt(7);
						toggleOn = ruleToggle.equals(onValue);
						Log.e(TAG,
								"状态值：" + sunRule + monRule + tuesRule
										+ wedRule + thurRule + friRule
										+ satRule + ruleToggle);
						applyDayState(sunRule, tvSun, sunTip);
						applyDayState(monRule, tvMon, monTip);
						applyDayState(tuesRule, tvTues, tuesTip);
						applyDayState(wedRule, tvWed, wedTip);
						applyDayState(thurRule, tvThur, thurTip);
						applyDayState(friRule, tvFri, friTip);
						applyDayState(satRule, tvSat, satTip);
						// Syncs the selection flags so the next tap on a day starts from the
						// loaded state.
						sunSelected = sunRule.equals(onValue);
						monSelected = monRule.equals(onValue);
						tuesSelected = tuesRule.equals(onValue);
						wedSelected = wedRule.equals(onValue);
						thurSelected = thurRule.equals(onValue);
						friSelected = friRule.equals(onValue);
						satSelected = satRule.equals(onValue);
						// Switch on shows the time editor, darkens the time text and hides the key
						// view; switch off only hides the editor. Both branches display the loaded
						// alarm time.
						if (ruleToggle.equals(onValue)) {
							Log.e(TAG, "判断rule_toggle=" + ruleToggle);
							toggleImage.setImageResource(R.drawable.pset_toggle_on);
							String color = "#333333";
							clockTimeText.setTextColor(Color.parseColor(color));
							clockTimeText.setText(alarmTime);
							settingKeyView.setVisibility(View.GONE);
							timeSettingLayout.setVisibility(View.VISIBLE);
						} else if (ruleToggle.equals(offValue)) {
							toggleImage.setImageResource(R.drawable.pset_toggle_off);
							clockTimeText.setText(alarmTime);
							timeSettingLayout.setVisibility(View.GONE);
						}
					}
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				hideProgress();
				Toast.makeText(
						ClockSettingActivity.this,
						ErrorHelper.getErrorMessage(ClockSettingActivity.this,
								error), Toast.LENGTH_SHORT).show();
			}
		};

		// user is set in onCreate, which runs before onResume calls this method.
		Map<String, String> requestParams = new ArrayMap<String, String>();
		requestParams.put("cardId", user.getCardid());
		requestParams.put("userId", user.getUserId());
		clockRequest = LbsHttpClient.getInstance().getClock(this,
				requestParams, null, clockListener, errorListener);
	}

	/**
	 * Posts the rule and time built by the save click. data is a JSON array holding one object
	 * with alarm_time and rule, sent alongside cardId and userId. A non-null success body shows a
	 * confirmation toast; a failure shows the error text.
	 */
	public void saveClockTime() {
		Map<String, String> requestParams = new ArrayMap<String, String>();
		JSONArray alarm_time_array = new JSONArray();
		JSONObject setting_time_obj = new JSONObject();
		try {
			setting_time_obj.put("alarm_time", selectedTime);
			setting_time_obj.put("rule", ruleBuffer);
		} catch (JSONException e) {
			// A put failure is only logged; the array is still sent with whatever keys were
			// already set.
			e.printStackTrace();
		}
		alarm_time_array.put(setting_time_obj);
		requestParams.put("data", alarm_time_array.toString());
		requestParams.put("cardId", user.getCardid());
		requestParams.put("userId", user.getUserId());
		Log.e(TAG, "updataClockTime == requestparam:"+requestParams.get("cardId")
				+ ","
				+ requestParams.get("userId")
				+ ","
				+ requestParams.get("data"));
		Response.Listener<CodeMessage> saveModifyListener = new Response.Listener<CodeMessage>() {
			public void onResponse(CodeMessage codeMessage) {
				if (codeMessage != null) {
					hideProgress();
					Log.e(TAG, "updataClockTime==onResponse>>>"
							+ codeMessage.toString());
					Toast.makeText(context, "设置成功", Toast.LENGTH_SHORT).show();
				}
			}
		};
		Response.ErrorListener clockModifyErrorListener =
				new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						hideProgress();
						Toast.makeText(ClockSettingActivity.this,
								ErrorHelper.getErrorMessage(
										ClockSettingActivity.this, error),
								Toast.LENGTH_LONG).show();
					}
				};
		LbsHttpClient.getInstance()
				.syncDevice(this, requestParams, saveModifyListener, clockModifyErrorListener);
	}

	/**
	 * Zero-pads each part to two digits, so hour 7 and minute 5 give "07:05", and 14 and 30 give
	 * "14:30".
	 */
	protected void updateTimeText(int hour, int minute) {
		clockTimeText.setText(new StringBuilder()
				.append(hour < 10 ? "0" + hour : hour).append(":")
				.append(minute < 10 ? "0" + minute : minute).toString());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_clock_toggle:
			// toggleOn is the state shown before the tap; a loaded rule sets it.
			if (!toggleOn) {
				toggleImage.setImageResource(R.drawable.pset_toggle_on);
				clockTimeText.setTextColor(Color.parseColor("#333333"));
				settingKeyView.setVisibility(View.GONE);
				timeSettingLayout.setVisibility(View.VISIBLE);
				// Save writes ruleToggle as the eighth rule character.
				ruleToggle = onValue;
			} else {
				toggleImage.setImageResource(R.drawable.pset_toggle_off);
				timeSettingLayout.setVisibility(View.GONE);
				ruleToggle = offValue;
			}
			toggleOn = !toggleOn;
			break;
		// Only hides the time editor; the switch image, toggleOn and ruleToggle stay as they were.
		case R.id.tv_hide:
			timeSettingLayout.setVisibility(View.GONE);
			break;
		case R.id.tv_sun:
			// The selection flag is read before it is flipped, because toggleDayStyle takes the
			// pre-tap state; dayState then becomes the day rule.
			toggleDayStyle(tvSun, sunSelected, sunTip);
			sunSelected = !sunSelected;
			sunRule = dayState;
			Log.e(TAG, "onClick()>>>>tv_sun=" + sunRule);
			break;
		case R.id.tv_mon:
			toggleDayStyle(tvMon, monSelected, monTip);
			monSelected = !monSelected;
			monRule = dayState;
			Log.e(TAG, "onClick()>>>>tv_mon=" + monRule);
			break;
		case R.id.tv_tues:
			toggleDayStyle(tvTues, tuesSelected, tuesTip);
			tuesSelected = !tuesSelected;
			tuesRule = dayState;
			Log.e(TAG, "onClick()>>>>tv_tues=" + tuesRule);
			break;
		case R.id.tv_wed:
			toggleDayStyle(tvWed, wedSelected, wedTip);
			wedSelected = !wedSelected;
			wedRule = dayState;
			Log.e(TAG, "onClick()>>>>tv_wed=" + wedRule);
			break;
		case R.id.tv_thur:
			toggleDayStyle(tvThur, thurSelected, thurTip);
			thurSelected = !thurSelected;
			thurRule = dayState;
			Log.e(TAG, "onClick()>>>>tv_thur=" + thurRule);
			break;
		case R.id.tv_fri:
			toggleDayStyle(tvFri, friSelected, friTip);
			friSelected = !friSelected;
			friRule = dayState;
			Log.e(TAG, "onClick()>>>>tv_fri=" + friRule);
			break;
		case R.id.tv_sat:
			toggleDayStyle(tvSat, satSelected, satTip);
			satSelected = !satSelected;
			satRule = dayState;
			Log.e(TAG, "onClick()>>>>tv_sat=" + satRule);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_clocksetting);
		context = this;
		// The user from the "student" extra supplies cardId and userId to both requests, so it has
		// to be set before onResume loads.
		user = (PingAnTongUserTable) getIntent().getSerializableExtra(
				"student");
		initViews();
	}

	@Override
	protected void onResume() {
		// Reloads on every resume, and the response replaces the day and switch fields, along with
		// any unsaved taps, with server values.
		showProgress("正在加载......");
		loadClockInfo();
		super.onResume();
	}
}
