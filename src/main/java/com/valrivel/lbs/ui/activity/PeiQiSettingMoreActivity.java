/*
 * Builds the extra settings menu for one student's device. onCreate first recreates two local
 * tables. Then initViews reads the student from the intent, titles the screen with the card name,
 * and wires each row to the screen it opens. Most rows pass the student record along as the
 * student extra.
 */
package com.valrivel.lbs.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.SettingFamilyActivity;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.valrivel.lbs.core.db.LbsDataManager;
import com.valrivel.lbs.datafactory.table.FamilyNum;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.datafactory.table.WhiteList;
import com.valrivel.register.cache.BusinessTypeCache;

public class PeiQiSettingMoreActivity extends BaseActivity {

	/**
	 * Read from the launching intent in initViews and saved under stusave. initViews dereferences
	 * it right away, so the student extra is required.
	 */
	private PingAnTongUserTable student;

	// 重建亲情号码表和白名单表
	private void initDatabase() {
		// Drops and recreates the FamilyNum and WhiteList tables on every onCreate, so any rows
		// stored in them are removed each time this screen is created. The drops come first, so
		// each create starts from no existing table.
		LbsDataManager.getInstance(this);
		LbsDataManager.getInstance(this).dropTable(FamilyNum.class);
		LbsDataManager.getInstance(this).dropTable(WhiteList.class);
		LbsDataManager.getInstance(this).createTable(FamilyNum.class);
		LbsDataManager.getInstance(this).createTable(WhiteList.class);
	}

	// 初始化各种监听器
	private void initViews() {
		Intent intent = getIntent();
		if(intent.hasExtra("student")) {
			this.student = (PingAnTongUserTable) intent.getSerializableExtra("student");
		}
		String name = student.getCardname();
		((TextView) findViewById(R.id.title)).setText(this.getResources()
				.getString(R.string.dulian_set) + "(" + name + ")");
		super.initBackButton();

		findViewById(R.id.familynum_set_rl).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(PeiQiSettingMoreActivity.this,
								SettingFamilyActivity.class));
					}
				});

		findViewById(R.id.params_set_rl).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(PeiQiSettingMoreActivity.this,
								ParameterSettingActivity.class);
						intent.putExtra("student", student);
						startActivity(intent);
					}
				});

		// One intent is shared by the mute and monitor rows. Each click sets its own target class
		// before starting, and the student extra is overwritten with the same value.
		final Intent settingIntent = new Intent();
		// Card type 1 shows the miandarao_set label and type 0 the school_mode_set_title label;
		// other types keep the text from the layout.
		if (student.getCardtype() == 1) {
			((TextView) findViewById(R.id.miandarao_set_rl_text))
					.setText(R.string.miandarao_set);
		} else if (student.getCardtype() == 0) {
			((TextView) findViewById(R.id.miandarao_set_rl_text))
					.setText(R.string.school_mode_set_title);
		}
		findViewById(R.id.miandarao_set_rl).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						settingIntent.putExtra("student", student);
						settingIntent.setClass(PeiQiSettingMoreActivity.this,
								MuteModeActivity.class);
						startActivity(settingIntent);
					}
				});

		findViewById(R.id.lixianditu_set_rl).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
		// Stores business type 1 each time the views are set up.
		BusinessTypeCache.getInstance().saveBusinessType(this, 1);

		findViewById(R.id.monitor_set_rl).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						settingIntent.putExtra("student", student);
						settingIntent.setClass(PeiQiSettingMoreActivity.this,
								MonitorSwitch.class);
						startActivity(settingIntent);
					}
				});
		findViewById(R.id.rl_msg_record).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// This row passes the student through a Bundle instead of putExtra; the
						// receiving screen still finds it under the student key.
						Bundle b = new Bundle();
						b.putSerializable("student", student);
						intent.setClass(PeiQiSettingMoreActivity.this,
								PushHistoryActivity.class);
						intent.putExtras(b);
						startActivity(intent);
					}
				});
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_lbs_setting_more_peiqi);

		// The tables are reset before the views are built, so the reset is finished before any row
		// can be clicked.
		initDatabase();
		initViews();
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves student under stusave. onRestoreInstanceState puts it back after onCreate has
		// already read it from the intent.
		outState.putSerializable("stusave", student);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		student = (PingAnTongUserTable) savedInstanceState.getSerializable("stusave");
	}

}
