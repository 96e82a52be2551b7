/*
 * Shows and changes a monitor mode for one user, chosen by the serializable "student" intent
 * extra. onCreate finds the switch and requests the current mode. Once that answer sets the
 * switch, the change listener is attached. From then on, each toggle sends mode "1" or "0" through
 * the shared LbsHttpClient singleton. The card id is written to that singleton before every
 * request. The selected user is kept across recreation under the "stusave" key.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.valrivel.lbs.http.ErrorHelper;
import com.valrivel.lbs.http.LbsHttpClient;
import com.valrivel.lbs.datafactory.bean.MonitorStateBean;
import com.valrivel.lbs.datafactory.bean.ResultBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;

import java.util.Map;

public class MonitorSwitch extends BaseActivity {
	private PingAnTongUserTable selectedUser;

	private Switch modeSwitch;

	/**
	 * Kept in a field so it can be detached while the switch is changed in code and then
	 * reattached.
	 */
	private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			onSwitchChanged(buttonView, isChecked);
		}
	};

	private void initViews() {
		super.l();

		modeSwitch = (Switch) findViewById(R.id.btn_switch);
	}

	/**
	 * Sends "1" when on is true and "0" otherwise; the switch has already moved to the new
	 * position.
	 */
	private void setMonitorMode(final boolean on){
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Toast.makeText(MonitorSwitch.this, ErrorHelper.getErrorMessage(MonitorSwitch.this, volleyError),Toast.LENGTH_LONG).show();
				// Detaching first stops the revert to !on from firing a second request; the
				// listener is then put back.
				modeSwitch.setOnCheckedChangeListener(null);
				modeSwitch.setChecked(!on);
				modeSwitch.setOnCheckedChangeListener(checkedListener);
			}
		};


		Response.Listener<ResultBean> listener = new Response.Listener<ResultBean>() {
			public void handleResult(ResultBean result){
				// Success and failure only show a toast; on failure the switch stays where the
				// user put it.
				if(result.isSucceed()){
					Toast.makeText(MonitorSwitch.this,getString(R.string.set_success_tip),Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(MonitorSwitch.this,getString(R.string.set_failure_tip),Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onResponse(ResultBean response) {
				handleResult(response);
			}
		};
		// The request methods take no card id, so it must be set on the shared client right before
		// each call.
		LbsHttpClient.getInstance().setCardId(selectedUser.getCardid());
		Map<String,String> map = new ArrayMap<>();
		if(on) {
			map.put("mode", "1");
		}else{
			map.put("mode", "0");
		}
		LbsHttpClient.getInstance().setMonitorState(this,map,listener,error);
	}

	private void loadMonitorState(){
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Toast.makeText(MonitorSwitch.this, ErrorHelper.getErrorMessage(MonitorSwitch.this, volleyError),Toast.LENGTH_LONG).show();
			}
		};

		Response.Listener<MonitorStateBean> listener = new Response.Listener<MonitorStateBean>() {
			public void handleState(MonitorStateBean state){
				// Any positive mode counts as on, so a mode of 2 checks the switch and 0 or less
				// unchecks it.
				if(state.getMode()>0){
					modeSwitch.setChecked(true);
				}else{
					modeSwitch.setChecked(false);
				}
				// attached only after the initial state is set, so that setChecked does not trigger a request
				modeSwitch.setOnCheckedChangeListener(checkedListener);
			}
			@Override
			public void onResponse(MonitorStateBean response) {
				handleState(response);
			}
		};
		LbsHttpClient.getInstance().setCardId(selectedUser.getCardid());
		// No extra parameters are needed, so the map is null; on error the switch stays unchecked
		// and has no listener.
		LbsHttpClient.getInstance().getMonitorState(this,null,listener,error);
	}

	/**
	 * An exception while building the request is printed and dropped, leaving the switch in its
	 * new position.
	 */
	protected void onSwitchChanged(CompoundButton buttonView, boolean isChecked){
		try {
			setMonitorMode(isChecked);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.act_lbs_monitor);
		Intent intent = this.getIntent();
		// Without this extra, selectedUser stays null and the title is left as the layout sets it.
		if(intent.hasExtra("student")) {
			selectedUser = (PingAnTongUserTable) intent.getSerializableExtra("student");
			String name = selectedUser.getCardname();
			((TextView) findViewById(R.id.title)).setText(getString(R.string.monitor_set)+"("+name+")");
		}
		this.initViews();
		// Relies on selectedUser having been set, because its card id is read here.
		loadMonitorState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
		// Runs after onCreate, so the saved user replaces the one read from the intent.
		selectedUser = (PingAnTongUserTable)outState.getSerializable("stusave");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putSerializable("stusave", selectedUser);
	}

}
