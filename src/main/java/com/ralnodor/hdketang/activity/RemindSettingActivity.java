/*
 * Lets the user toggle push notification sound, ring and vibration, storing each state in
 * preferences and announcing changes by broadcast. The sound switch gates the other two: turning
 * it off unchecks them, makes them unclickable and stores false for both; turning it on makes them
 * clickable again and leaves both checked and stored as true. The initialized flag makes the
 * checked-change callbacks fired while initViews restores saved states do nothing.
 */
package com.ralnodor.hdketang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.util.PrefUtil;

public class RemindSettingActivity extends BaseActivity implements OnCheckedChangeListener{
	private CheckBox ringSwitch,vibrationSwitch;
	/**
	 * Mirrors the sound switch; ring and vibration changes are ignored while it is false.
	 */
	private boolean audioEnabled = true;
	private boolean initialized = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_remind_setting);

		initViews();
	}


	private void initViews() {
		final TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.remind_set);
		final ImageButton backBtn = (ImageButton) findViewById(R.id.image_btn_left);
		if (backBtn != null) {
			backBtn.setVisibility(View.VISIBLE);
			backBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
////////////////////////////声音提醒//////////////////////////////////////////////
		//声音
		CheckBox audioSwitch = (CheckBox)findViewById(R.id.btn_switch);

		//铃声
		ringSwitch = (CheckBox)findViewById(R.id.btn_ring_switch);

		//震动
		vibrationSwitch = (CheckBox)findViewById(R.id.btn_vibration_switch);

		// The listener is attached before setChecked, so restoring state fires callbacks;
		// initialized is still false, so they neither write preferences nor broadcast.
		audioSwitch.setOnCheckedChangeListener(this);
		audioEnabled = PrefUtil.getBoolean(RemindSettingActivity.this, "push_audio_swith", true);
		audioSwitch.setChecked(audioEnabled);

		ringSwitch.setOnCheckedChangeListener(this);
		boolean ringenabled = PrefUtil.getBoolean(RemindSettingActivity.this, "push_ring_swith", true);
		// When sound is off at start, ring and vibration keep their layout check state and only
		// lose clickability.
		if (audioEnabled) {
			ringSwitch.setChecked(ringenabled);
		} else {
			ringSwitch.setClickable(false);
		}

		vibrationSwitch.setOnCheckedChangeListener(this);
		boolean vibrationenabled = PrefUtil.getBoolean(RemindSettingActivity.this, "push_vibration_swith", true);
		if (audioEnabled) {
			vibrationSwitch.setChecked(vibrationenabled);
		} else {
			vibrationSwitch.setClickable(false);
		}

		initialized = true;

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(initialized){
			switch (buttonView.getId()) {
				case R.id.btn_switch:
					// Set first so the nested callbacks triggered by the setChecked calls below
					// see the new value.
					audioEnabled = isChecked;
					PrefUtil.putBoolean(this, "push_audio_swith", isChecked);
					if (isChecked) {
						// The stored values restored here are then overwritten with true below;
						// because audioEnabled is already true, each setChecked that changes a box
						// also runs the ring or vibration case, which writes and broadcasts too.
						vibrationSwitch.setChecked(PrefUtil.getBoolean(RemindSettingActivity.this,
								"push_vibration_swith", true));
						ringSwitch.setChecked(PrefUtil.getBoolean(RemindSettingActivity.this,
								"push_ring_swith", true));
						vibrationSwitch.setClickable(true);
						ringSwitch.setClickable(true);
						PrefUtil.putBoolean(this, "push_ring_swith", isChecked);
						ringSwitch.setChecked(isChecked);
						PrefUtil.putBoolean(this, "push_vibration_swith", isChecked);
						vibrationSwitch.setChecked(isChecked);
                        /** 发送声音广播 **/
						broadcastSwitchState("shengyin", true);
                        /** 发送震动广播 **/
						broadcastSwitchState("zhendong", true);
					} else {
						// audioEnabled is already false, so these setChecked calls' nested
						// callbacks are ignored and the explicit writes and broadcasts below do
						// the work.
						ringSwitch.setChecked(isChecked);
						vibrationSwitch.setChecked(isChecked);
						vibrationSwitch.setClickable(false);
						ringSwitch.setClickable(false);
						PrefUtil.putBoolean(this, "push_ring_swith", isChecked);
						ringSwitch.setChecked(isChecked);
						PrefUtil.putBoolean(this, "push_vibration_swith", isChecked);
						vibrationSwitch.setChecked(isChecked);
                        /** 发送声音广播 **/
						broadcastSwitchState("shengyin", false);
                        /** 发送震动广播 **/
						broadcastSwitchState("zhendong", false);
					}
					break;
				case R.id.btn_ring_switch:
					// Changes here only count while sound is on; otherwise the preference and
					// broadcast are skipped.
					if (audioEnabled) {
						PrefUtil.putBoolean(RemindSettingActivity.this, "push_ring_swith", isChecked);
						broadcastSwitchState("shengyin", isChecked);
					}
					break;
				case R.id.btn_vibration_switch:
					if (audioEnabled) {
						PrefUtil.putBoolean(RemindSettingActivity.this, "push_vibration_swith", isChecked);
						broadcastSwitchState("zhendong", isChecked);
					}
					break;
			}
		}
	}
	/**
	 * Sends action "kaiguanstate" with "oper" naming the switch and the same key holding its
	 * state; for example "shengyin" and false give oper="shengyin" and shengyin=false.
	 */
	private void broadcastSwitchState(String type, boolean enabled) {
		try {
			Intent it = new Intent("kaiguanstate");
			it.putExtra("oper", type);
			it.putExtra(type, enabled);
			sendBroadcast(it);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
