/*
 * Edits a weekly time schedule for the student record passed in the intent. The screen has seven
 * day toggles, an on/off switch, and morning and afternoon ranges picked with two range seek bars.
 * On every resume it fetches the stored schedule and unpacks an eight-character rule (seven day
 * flags starting with Sunday, then the switch flag) into the per-day state strings and their view
 * styles. Day and switch clicks flip boolean fields and the shared currentState string. The
 * title-bar save button rebuilds the rule and sends it with the four times through
 * LbsHttpClient.unlockDevice.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.valrivel.lbs.http.ErrorHelper;
import com.valrivel.lbs.http.LbsHttpClient;
import com.valrivel.lbs.http.LbsRequest;
import com.valrivel.lbs.datafactory.bean.SchTimeForbidBean;
import com.valrivel.lbs.datafactory.bean.SchTimeForbidInfoBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.ui.bottombar.seekbar.RangeSeekBar;
import com.valrivel.lbs.ui.bottombar.seekbar.RangeSeekBar.OnRangeChangeListener;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Day and switch state is kept twice: booleans that drive the click toggles, and "1"/"0" strings
 * that are concatenated into the rule. The loader re-syncs both after a fetch.
 */
public class SchTimeForbidActivity extends BaseActivity {
	private static final String TAG = SchTimeForbidActivity.class.getName();
	private Context context;
	private TextView sunView;// 星期天
	private TextView monView;
	private TextView tuesView;
	private TextView wedView;
	private TextView thurView;
	private TextView friView;
	private TextView satView;
	private TextView amTimeView;// 上午时间
	private TextView pmTimeView;// 下午时间
	private TextView hideView;// 隐藏文本
	private TextView saveView;// 保存文本
	private TextView amStartView;// 上午开始时间
	private TextView amEndView;// 上午结束时间
	private TextView pmStartView;// 下午开始时间
	private TextView pmEndView;// 下午结束时间
	private ImageView onOffView;// 开关
	private View timeLayout;
	private Button rightButton;
	private String amStartText, amEndText, pmStartText, pmEndText;
	private String amStartValue, amEndValue, pmStartValue, pmEndValue;
	private boolean switchOn;// 开关是否开启
	private boolean sunOn;
	private boolean monOn;
	private boolean tuesOn;
	private boolean wedOn;
	private boolean thurOn;
	private boolean friOn;
	private boolean satOn;
	/**
	 * Scratch result of updateDayView. Each day case copies it into that day's state string right
	 * after the call.
	 */
	protected String currentState;// 当前状态值
	private PingAnTongUserTable userRecord;
	private String rawRule;// 周几状态的字符串
	private String ruleCode;// 时间段规则代码
	private String onOffState;// 开关状态
	/**
	 * One listener serves the switch, the day labels, both time labels and the panel's hide/save
	 * labels, dispatching on view id.
	 */
	private OnClickListener dayClickListener = new OnClickListener() {

		// isOn is the state before the click, so the view is restyled to the opposite state.
		// Example: isOn true paints it gray and sets currentState to "0".
		private String updateDayView(TextView dayView, boolean isOn) {
			if (isOn) {
				dayView.setBackgroundResource(R.drawable.roundbg_gray);
				dayView.setTextColor(Color.parseColor("#808080"));
				currentState = offValue;
			} else {
				dayView.setBackgroundResource(R.drawable.roundbg_blue);
				dayView.setTextColor(Color.WHITE);
				currentState = onValue;
			}
			return currentState;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_onandoff:// 开关按钮
				// switchOn means the next click turns the switch on, not that it is on now. After
				// loading a rule ending in "1" it is false, so the first click turns the switch
				// off. It is flipped only after the branch has run.
				if (switchOn) {
					onOffView.setImageResource(R.drawable.pset_toggle_on);
					findViewById(R.id.ll_showtime).setVisibility(View.VISIBLE);
					onOffState = onValue;
				} else {
					onOffView.setImageResource(R.drawable.pset_toggle_off);
					findViewById(R.id.ll_showtime).setVisibility(View.GONE);
					// Turning the switch off also closes the slider panel, so it cannot stay open
					// while its row is hidden.
					timeLayout.setVisibility(View.GONE);
					onOffState = offValue;
				}
				switchOn = !switchOn;
				break;
			case R.id.tv_sun:// 周日
				updateDayView(sunView, sunOn);
				sunOn = !sunOn;
				sunState = currentState;
				break;
			case R.id.tv_mon:
				updateDayView(monView, monOn);
				monOn = !monOn;
				monState = currentState;
				break;
			case R.id.tv_tues:
				updateDayView(tuesView, tuesOn);
				tuesOn = !tuesOn;
				tuesState = currentState;
				break;
			case R.id.tv_wed:
				updateDayView(wedView, wedOn);
				wedOn = !wedOn;
				wedState = currentState;
				break;
			case R.id.tv_thur:
				updateDayView(thurView, thurOn);
				thurOn = !thurOn;
				thurState = currentState;
				break;
			case R.id.tv_fri:
				updateDayView(friView, friOn);
				friOn = !friOn;
				friState = currentState;
				break;
			case R.id.tv_sat:
				updateDayView(satView, satOn);
				satOn = !satOn;
				satState = currentState;
				break;
			// Both range labels open the same slider panel, which holds both the morning and
			// afternoon bars.
			case R.id.tv_show_amtime:
				timeLayout.setVisibility(View.VISIBLE);
			case R.id.tv_show_pmtime:
				timeLayout.setVisibility(View.VISIBLE);
				break;
			case R.id.tv_hide:// 点击隐藏
				timeLayout.setVisibility(View.GONE);
				break;
			case R.id.tv_save:// 点击保存
				// Copying the panel text into these fields makes them non-null. From then on the
				// title-bar save sends these strings instead of the loaded values.
				amStartText = amStartView.getText().toString().trim();
				amEndText = amEndView.getText().toString().trim();
				pmStartText = pmStartView.getText().toString().trim();
				pmEndText = pmEndView.getText().toString().trim();
				amTimeView.setText(amStartText + "-" + amEndText);
				pmTimeView.setText(pmStartText + "-" + pmEndText);
				timeLayout.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};
	// 加载数据的请求
	LbsRequest<SchTimeForbidBean> request = null;
	/**
	 * Values used in the rule string. The day state strings and updateDayView compare or assign
	 * these exact strings.
	 */
	private String onValue = "1";// 开
	private String offValue = "0";// 关
	String sunState = offValue;// 周日的状态
	String monState = offValue;
	String tuesState = offValue;
	String wedState = offValue;
	String thurState = offValue;
	String friState = offValue;
	String satState = offValue;

	/**
	 * A state other than "1" or "0" leaves the view's style unchanged.
	 */
	private void setDayView(String dayState, TextView dayView) {
		if (dayState.equals(onValue)) {
			dayView.setBackgroundResource(R.drawable.roundbg_blue);
			dayView.setTextColor(Color.WHITE);
		} else if (dayState.equals(offValue)) {
			dayView.setBackgroundResource(R.drawable.roundbg_gray);
			dayView.setTextColor(Color.parseColor("#808080"));
		}
	}

	private void initViews() {
		// 设置标题
		((TextView) findViewById(R.id.title)).setText(getResources().getString(
				R.string.params_schooltimedisable));
		initTitleBar();
		rightButton = (Button) findViewById(R.id.btn_setting_right2);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText(R.string.action_area_save);
		rightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 排列如此sunState+monState+tuesState+wedState+thurState+friState+satState+onOffState;
				ruleCode = sunState + monState + tuesState + wedState
						+ thurState + friState + satState
						+ (onOffState != null ? onOffState : (switchOn ? offValue : onValue));
				Log.e(TAG, (amStartText == null) + ",");
				// 如果没有点开就保存
				if (amStartText == null && amEndText == null
						&& pmStartText == null && pmEndText == null) {
					saveSchedule(amStartValue, amEndValue, pmStartValue,
							pmEndValue);
				} else {// 点开了就保存文本里面的参数
					saveSchedule(amStartText, amEndText, pmStartText, pmEndText);
				}
			}
		});
		onOffView = (ImageView) findViewById(R.id.iv_onandoff);
		onOffView.setOnClickListener(dayClickListener);
		// 周日到周六的view
		sunView = (TextView) findViewById(R.id.tv_sun);
		sunView.setOnClickListener(dayClickListener);
		monView = (TextView) findViewById(R.id.tv_mon);
		monView.setOnClickListener(dayClickListener);
		tuesView = (TextView) findViewById(R.id.tv_tues);
		tuesView.setOnClickListener(dayClickListener);
		wedView = (TextView) findViewById(R.id.tv_wed);
		wedView.setOnClickListener(dayClickListener);
		thurView = (TextView) findViewById(R.id.tv_thur);
		thurView.setOnClickListener(dayClickListener);
		friView = (TextView) findViewById(R.id.tv_fri);
		friView.setOnClickListener(dayClickListener);
		satView = (TextView) findViewById(R.id.tv_sat);
		satView.setOnClickListener(dayClickListener);

		// 上午和下午的时间view
		amTimeView = (TextView) findViewById(R.id.tv_show_amtime);
		amTimeView.setOnClickListener(dayClickListener);
		pmTimeView = (TextView) findViewById(R.id.tv_show_pmtime);
		pmTimeView.setOnClickListener(dayClickListener);
		// 时间滑动布局
		timeLayout = findViewById(R.id.rl_settingtime_schtime);
		// 隐藏和保存view
		hideView = (TextView) findViewById(R.id.tv_hide);
		hideView.setOnClickListener(dayClickListener);
		saveView = (TextView) findViewById(R.id.tv_save);
		saveView.setOnClickListener(dayClickListener);
		amStartView = (TextView) findViewById(R.id.tv_am_startTime);
		amEndView = (TextView) findViewById(R.id.tv_am_endTime);
		pmStartView = (TextView) findViewById(R.id.tv_pm_startTime);
		pmEndView = (TextView) findViewById(R.id.tv_pm_endTime);

		// 上午的手动滑动view
		RangeSeekBar<Integer> amTimeSeekBar = new RangeSeekBar<Integer>(540,
				720, this);
		amTimeSeekBar
				.setOnRangeSeekBarChangeListener(new OnRangeChangeListener<Integer>() {
					@Override
					public void onRangeChanged(RangeSeekBar<?> bar,
							Integer minValue, Integer maxValue) {
						// Hours are not zero-padded, minutes are. Example: 545 gives 545/60 = 9
						// and 545%60 = 5, so the text is "9:05".
						int m = minValue / 60;
						int n = minValue % 60;
						int m_value = maxValue / 60;
						int n_value = maxValue % 60;
						Log.i(TAG, "am_value: m=" + m_value + ", n=" + n_value);
						String m_string = m + "";
						String n_string = n + "";
						String time = "";
						if (n >= 10) {
							time = m_string + ":" + n_string + "";
						} else {
							time = m_string + ":0" + n_string + "";
						}
						amStartView.setText(time);
						// Same formatting for the upper thumb. Example: 690 gives "11:30".
						String m_string_value = maxValue / 60 + "";// 小时
						String n_string_value = null;
						if (maxValue % 60 >= 10) {
							n_string_value = maxValue % 60 + ""; // 分钟
						} else {
							n_string_value = "0" + maxValue % 60;
						}
						time = m_string_value + ":" + n_string_value;
						amEndView.setText(time);
					}
				});
		ViewGroup ap_bar = (ViewGroup) findViewById(R.id.rl_ap_bar);
		// The bar is built in code and then placed into a container from the layout, so it takes
		// that container's position.
		ap_bar.addView(amTimeSeekBar);
		// 下午的手动滑动view
		RangeSeekBar<Integer> pmTimeSeekBar = new RangeSeekBar<Integer>(840,
				1020, this);
		pmTimeSeekBar
				.setOnRangeSeekBarChangeListener(new OnRangeChangeListener<Integer>() {
					@Override
					public void onRangeChanged(RangeSeekBar<?> bar,
							Integer minValue, Integer maxValue) {
						int m = minValue / 60;
						int n = minValue % 60;
						int m_value = maxValue / 60;
						int n_value = maxValue % 60;
						Log.i(TAG, "am_value: m=" + m_value + ", n=" + n_value);
						String m_string = m + "";
						String n_string = n + "";
						String time = "";
						if (n >= 10) {
							time = m_string + ":" + n_string + "";
						} else {
							time = m_string + ":0" + n_string + "";
						}
						// Writes only the panel's labels. The afternoon summary label changes only
						// when the panel's save label is tapped.
						pmStartView.setText(time);
						String m_string_value = maxValue / 60 + "";
						String n_string_value = null;
						if (maxValue % 60 >= 10) {
							n_string_value = maxValue % 60 + "";
						} else {
							n_string_value = "0" + maxValue % 60;
						}
						time = m_string_value + ":" + n_string_value;
						pmEndView.setText(time);
					}
				});
		ViewGroup pm_bar = (ViewGroup) findViewById(R.id.rl_pm_bar);
		pm_bar.addView(pmTimeSeekBar);

	}

	private void loadSchedule() {
		// Fills fields and views from the fetched schedule. This runs on every resume, so any
		// unsaved edits are replaced.
		Response.Listener<SchTimeForbidBean> loadFamilySuccess = new Response.Listener<SchTimeForbidBean>() {
			@Override
			public void onResponse(SchTimeForbidBean response) {
				// The first early return skips hiding the loading dialog.
				if (request == null) {
					return;
				}
				if (response.getData() == null) {
					hideLoadingDialog();
					return;
				}
				hideLoadingDialog();
				List<SchTimeForbidInfoBean> lb = response.getData();
				// Each entry overwrites the same fields, so only the last entry's times and rule
				// remain. An empty list leaves them at their previous values.
				for (int i = 0; i < lb.size(); i++) {
					SchTimeForbidInfoBean bean = lb.get(i);
					amStartValue = bean.getStartTimeAM();
					amEndValue = bean.getEndTimeAM();
					pmStartValue = bean.getStartTimePM();
					pmEndValue = bean.getEndTimePM();
					rawRule = bean.getRule();
				}
				// rawRule is a field, so a rule from an earlier load survives a later response
				// that lacks one.
				if (rawRule == null) {
					return;
				}
				// A rule of the wrong length returns after the times have been stored but before
				// any view is updated.
				if (rawRule.length() != 8) {
					return;
				} else {
					// 排列如此sunState+monState+tuesState+wedState+thurState+friState+satState+onOffState;
					sunState = rawRule.charAt(0) + "";// 周日
					monState = rawRule.charAt(1) + "";// 周一
					tuesState = rawRule.charAt(2) + "";// 周二
					wedState = rawRule.charAt(3) + "";// 周三
					thurState = rawRule.charAt(4) + "";// 周四
					friState = rawRule.charAt(5) + "";// 周五
					satState = rawRule.charAt(6) + "";// 周六
					onOffState = rawRule.charAt(7) + "";// 开关状态
					Log.e(TAG, "状态值：" + sunState + monState + tuesState + wedState
							+ thurState + friState + satState + onOffState);
				}
				setDayView(sunState, sunView);
				setDayView(monState, monView);
				setDayView(tuesState, tuesView);
				setDayView(wedState, wedView);
				setDayView(thurState, thurView);
				setDayView(friState, friView);
				setDayView(satState, satView);
				// 点击状态与显示的状态保持一致
				sunOn = sunState.equals(onValue);
				monOn = monState.equals(onValue);
				tuesOn = tuesState.equals(onValue);
				wedOn = wedState.equals(onValue);
				thurOn = thurState.equals(onValue);
				friOn = friState.equals(onValue);
				satOn = satState.equals(onValue);
				amTimeView.setText(amStartValue + "-" + amEndValue);
				pmTimeView.setText(pmStartValue + "-" + pmEndValue);
				// A value other than "1" or "0" changes nothing else on screen.
				if (onOffState.equals(onValue)) {
					onOffView.setImageResource(R.drawable.pset_toggle_on);
					switchOn = false;
					findViewById(R.id.ll_showtime).setVisibility(View.VISIBLE);
				} else if (onOffState.equals(offValue)) {
					onOffView.setImageResource(R.drawable.pset_toggle_off);
					findViewById(R.id.ll_showtime).setVisibility(View.GONE);
					// 下次点击开关时打开
					switchOn = true;
				}
			}
		};

		Response.ErrorListener loadFamilyFailure = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideLoadingDialog();
				Toast.makeText(context,
						ErrorHelper.getErrorMessage(context, error),
						Toast.LENGTH_SHORT).show();
			}
		};

		// Both loading and saving key the schedule by the student's card id and user id.
		Map<String, String> params = new ArrayMap<String, String>();
		params.put("cardId", userRecord.getCardid());
		params.put("userId", userRecord.getUserId());

		// Keeping the request lets the success callback tell a live load from a response that
		// arrives with no request stored.
		request = LbsHttpClient.getInstance().getSchTimeForbid(this, params,
				null, loadFamilySuccess, loadFamilyFailure);
	}

	// 保存时间段的数据
	protected void saveSchedule(String amStartValue, String amEndValue,
			String pmStartValue, String pmEndValue) {
		// 设定请求参数
		Map<String, String> jsonparams = new ArrayMap<>();
		// Sent as a JSON array holding one object, e.g.
		// [{"startTimeAM":"9:00","endTimeAM":"12:00",...,"rule":"01111101"}]. A null time is left
		// out of the object, because org.json's put removes the key for a null value.
		JSONArray jsonParamsArrays = new JSONArray();
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("startTimeAM", amStartValue);
			jsonParams.put("endTimeAM", amEndValue);
			jsonParams.put("startTimePM", pmStartValue);
			jsonParams.put("endTimePM", pmEndValue);
			// ruleCode must be built before this call. The save button sets it just before calling
			// here.
			jsonParams.put("rule", ruleCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsonParamsArrays.put(jsonParams);
		jsonparams.put("data", jsonParamsArrays.toString());
		jsonparams.put("cardId", userRecord.getCardid());
		jsonparams.put("userId", userRecord.getUserId());
		Log.e(TAG,
				"updateSchForbidTime == requestparam:"
						+ jsonparams.get("cardId") + ","
						+ jsonparams.get("userId") + "," + jsonparams.get("data"));
		Response.Listener<CodeMessage> lockDeviceSuccess = new Response.Listener<CodeMessage>() {
			@Override
			public void onResponse(CodeMessage response) {
				// A null response returns before hiding the loading dialog and shows no message.
				if (response == null) {
					return;
				}
				hideLoadingDialog();
				Log.e(TAG, "updateSchForbidTime==onResponse>>>"
						+ response.toString());
				Toast.makeText(context, "设置成功", Toast.LENGTH_SHORT).show();
			}
		};

		Response.ErrorListener lockDeviceFailure = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideLoadingDialog();
				Toast.makeText(context,
						ErrorHelper.getErrorMessage(context, error),
						Toast.LENGTH_LONG).show();
			}
		};
		// The save goes through the client's unlockDevice call, using the same card and user id
		// keys as the load.
		LbsHttpClient.getInstance().unlockDevice(context, jsonparams,
				lockDeviceSuccess, lockDeviceFailure);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_schtimeforbid);
		// The "student" extra must hold the user record. Both the load and the save read its card
		// and user ids.
		Intent intent = getIntent();
		userRecord = (PingAnTongUserTable) intent
				.getSerializableExtra("student");
		// context is set before initViews so every listener created there can use it for toasts.
		context = this;
		initViews();
	}

	@Override
	protected void onResume() {
		// The dialog is shown before the request starts. Each load callback hides it, except when
		// request is null.
		showLoadingDialog("正在加载......");
		loadSchedule();
		super.onResume();
	}
}
