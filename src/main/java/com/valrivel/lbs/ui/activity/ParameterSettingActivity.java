/*
 * Shows a device's parameter screen. It fetches the current parameters for the student's card,
 * reflects the power-key setting in a toggle, and opens the individual setting screens. onResume
 * shows a loading indicator and calls loadParams each time; the response fills powerKeyDisable,
 * interval and the three schedule values, and onClick forwards the student and those cached values
 * to the next screen. Tapping the toggle flips the image at once and sends the new value through
 * updateToggle. The student record comes from the launching intent and is also saved and restored
 * with the instance state.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.valrivel.lbs.http.ErrorHelper;
import com.valrivel.lbs.http.LbsHttpClient;
import com.valrivel.lbs.http.LbsRequest;
import com.valrivel.lbs.datafactory.bean.ParamBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;

import java.util.Map;

/**
 * 文件描述：设置参数,一些配置功能
 * 
 */
public class ParameterSettingActivity extends BaseActivity implements
		View.OnClickListener {
	private View settingView;
	private ImageView toggleImage;

	private Context context;
	/**
	 * Tracks the toggle image. loadParams sets it from the server, and each toggle click flips it
	 * after sending the opposite value.
	 */
	private boolean isPowerOn;// 电源键禁用开关状态
	private PingAnTongUserTable student;
	private static final String TAG = ParameterSettingActivity.class.getName();
	/**
	 * Filled by the latest loadParams response. Until that response arrives they stay 0 or null,
	 * and onClick passes those defaults on.
	 */
	private int powerKeyDisable, toggleValue, interval;
	private String scheduleOn, scheduleOff, scheduleState;

	/**
	 * 注释：初始化控件
	 */
	private void initViews() {
		Intent intent = getIntent();
		// Without this extra, student stays null or keeps whatever onRestoreInstanceState set.
		// loadParams and updateToggle read cardId from it, so the extra is needed on first launch.
		if (intent.hasExtra("student")) {
			this.student = (PingAnTongUserTable) intent.getSerializableExtra("student");
		}
		((TextView) findViewById(R.id.title)).setText(this.getResources()
				.getString(R.string.params_set));
		super.initBackButton();
		toggleImage = (ImageView) findViewById(R.id.iv_onandoff_params);
		toggleImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The new value is the opposite of the current state: on sends 0 and off sends 1.
				// The image and isPowerOn change before the server answers, and the error listener
				// only shows a toast.
				if (isPowerOn) {
					toggleImage
							.setImageResource(R.drawable.pset_toggle_off);
					toggleValue = 0;
					updateToggle(toggleValue);
				} else {
					toggleImage.setImageResource(R.drawable.pset_toggle_on);
					toggleValue = 1;
					updateToggle(toggleValue);
				}
				isPowerOn = !isPowerOn;
			}
		});
		// These rows share onClick; an id with no case there reaches default and does nothing.
		findViewById(R.id.longdiscontrol_set_rl).setOnClickListener(this);
		findViewById(R.id.locinterval_set_rl)
				.setOnClickListener(this);
		findViewById(R.id.forbidoff_set_rl).setOnClickListener(this);
		findViewById(R.id.schtimedisable_set_rl)
				.setOnClickListener(this);
		findViewById(R.id.clock_set_rl).setOnClickListener(this);
		findViewById(R.id.imthings_set_rl).setOnClickListener(this);
		findViewById(R.id.onandoff_set_rl).setOnClickListener(
				this);
		findViewById(R.id.locinterval_set_rl).setOnClickListener(this);
		
		findViewById(R.id.locinterval_set_rl)
			.setOnClickListener(this);
	}

	// 网络请求 注释：获取设备参数
	LbsRequest<ParamBean> paramRequest = null;
	/**
	 * Requests the parameters for the student's card and keeps the returned request in
	 * paramRequest. The response is applied only while that field is non-null, and each call
	 * replaces the previous request.
	 */
	private void loadParams() {
		Listener<ParamBean> laListener = new Listener<ParamBean>() {
			@Override
			public void onResponse(ParamBean response) {
				if(paramRequest != null){
					dismissLoading();
					powerKeyDisable = response.getPowerkey_disable();
					interval = response.getInterval();
					scheduleOn = response.getSchedule_on();
					scheduleOff = response.getSchedule_off();
					scheduleState = response.getSchedule_state();// 定时开关机启动开关:1-启动,0-关闭
					// 1 shows the toggle on and 0 shows it off. Any other value leaves the image
					// and isPowerOn unchanged.
					if (powerKeyDisable == 1) {
						toggleImage
								.setImageResource(R.drawable.pset_toggle_on);
						isPowerOn = true;
					} else if (powerKeyDisable == 0) {
						toggleImage
								.setImageResource(R.drawable.pset_toggle_off);
						isPowerOn = false;
					}
				}
			}
		};

		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Dismisses the loading indicator opened in onResume, so a failed fetch does not
				// leave it on screen.
				dismissLoading();
				Toast.makeText(ParameterSettingActivity.this, ErrorHelper.getErrorMessage(ParameterSettingActivity.this, error), Toast.LENGTH_SHORT)
						.show();
			}
		};
		
		Map<String, String> requestParam = new ArrayMap<String, String>();
		requestParam.put("cardId", student.getCardid());

		paramRequest = LbsHttpClient.getInstance().getParams(this, requestParam, null, laListener, errorListener);
	}

	/**
	 * 网络请求 注释：设备手机上锁开锁请求
	 */
	private void updateToggle(int toggleValue) {

		// Sends cardId, userId and disable through LbsHttpClient.bindDevice. disable is the value
		// as a decimal string, so toggleValue 1 becomes "1".
		Map<String, String> requestparam = new ArrayMap<String, String>();
		requestparam.put("cardId", student.getCardid());
		requestparam.put("userId", student.getUserId());
		requestparam.put("disable", "" + toggleValue);
		Log.e(TAG,
				"updateToggleStatus==requestparam:"
						+ requestparam.get("cardId") + ","
						+ requestparam.get("userId") + ","
						+ requestparam.get("disable"));
		// 返回异常的错误返回
		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(ParameterSettingActivity.this, ErrorHelper.getErrorMessage(ParameterSettingActivity.this, error), Toast.LENGTH_LONG)
						.show();
			}
		};
		// 返回正确的结果响应
		Listener<CodeMessage> listener = new Listener<CodeMessage>() {
			@Override
			public void onResponse(CodeMessage response) {
				// A null reply is ignored. A non-null one only shows a toast, because the state
				// was already changed on the click.
				if (response != null) {
					Log.e(TAG, "updateToggleStatus==onResponse>>>"
							+ response.toString());
					Toast.makeText(ParameterSettingActivity.this.context, "开关设置成功",
						Toast.LENGTH_SHORT).show();
				}
			}
		};
		LbsHttpClient.getInstance().bindDevice(this, requestparam, listener, errorListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.longdiscontrol_set_rl:// 远程控制
			Intent controlIntent = new Intent(context,
					DistanceControlActivity.class);
			controlIntent.putExtra("student", student);
			startActivity(controlIntent);
			break;
		// 定位间隔
		case R.id.locinterval_set_rl: {
			Intent loIntent = new Intent();
			loIntent.setClass(this, LocationIntervalActivity.class);
			loIntent.putExtra("student", student);
			loIntent.putExtra("interval", interval);
			startActivity(loIntent);
			break;
		}
		// 上课时间禁用
		case R.id.schtimedisable_set_rl: {
			Intent scIntent = new Intent(context, SchTimeForbidActivity.class);
			scIntent.putExtra("student", student);
			startActivity(scIntent);
			break;
		}
		// 闹钟设置
		case R.id.clock_set_rl: {
			Intent clockIntent = new Intent();
			clockIntent.setClass(context, ClockSettingActivity.class);
			clockIntent.putExtra("student", student);
			startActivity(clockIntent);
			break;
		}
		// 重要事情
		case R.id.imthings_set_rl: {
			Intent amIntent = new Intent();
			amIntent.setClass(context, ImportantThingsActivity.class);
			amIntent.putExtra("student", student);
			startActivity(amIntent);
			break;
		}

		// 定时开关机
		case R.id.onandoff_set_rl: {
			// Passes the schedule values from the last loadParams response as strings.
			// OnOffPhoneActivity reads them in onCreate under the same keys.
			Intent onoffIntent = new Intent();
			onoffIntent.setClass(this, OnOffPhoneActivity.class);
			onoffIntent.putExtra("student", student);
			onoffIntent.putExtra("schedule_on", scheduleOn);
			onoffIntent.putExtra("schedule_off", scheduleOff);
			onoffIntent.putExtra("schedule_state", scheduleState);
			startActivity(onoffIntent);
			break;
		}

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_lbs_parametersetting);
		context = this;
		initViews();
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the student record across recreation. onRestoreInstanceState runs before onResume,
		// so loadParams uses the restored value.
		outState.putSerializable("stusave", student);
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		student = (PingAnTongUserTable) savedInstanceState.getSerializable("stusave");
	}
	
	@Override
	protected void onResume() {
		// Refetching on every resume means changes made in a child screen, such as the power
		// schedule, are shown when the user comes back.
		showLoading("正在加载......");
		loadParams();
		super.onResume();
	}
	
}
