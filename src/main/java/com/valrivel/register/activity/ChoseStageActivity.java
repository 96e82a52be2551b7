/*
 * Lets the user toggle school stages, listed from every StuStage value, and controls the way on to
 * SelectSchoolActivity. Each tap toggles the stage name in StageCache. Next reads the cached value
 * back and only continues when it holds a non-blank entry, forwarding areaId and isFromSetting.
 */
package com.valrivel.register.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.valrivel.register.adapter.StageAdapter;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.StageCache;
import com.valrivel.register.entity.StuStage;

import java.util.Arrays;

public class ChoseStageActivity extends BaseActivity implements
		RightButtonBinder {

	protected StuStage selectedStage;
	private StageAdapter stageAdapter;
	private boolean fromSetting = false;
	/**
	 * Static, so the value outlives this instance: a later intent without a non-empty areaId keeps
	 * the one set by an earlier intent.
	 */
	public static String areaId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.act_register_chosestage);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.registerchosestagetip);
		Bundle extras = getIntent().getExtras();
		if ((extras != null)
				&& (!TextUtils.isEmpty(extras.getString("areaId")))) {
			areaId = extras.getString("areaId");
		}
		// isFromSetting defaults to false and is only passed on to SelectSchoolActivity.
		if (getIntent().getExtras() != null) {
			fromSetting = getIntent().getExtras().getBoolean("isFromSetting",
					false);
		}
		initViews();
	}

	/**
	 * Treats the cached value as comma-separated ids and reports whether any is non-blank. For
	 * example, " ,3" gives true and " , " gives false; a null value throws inside the try and
	 * yields false.
	 */
	private boolean hasSelection(String selectedStage) {
		try {
			for (String id : selectedStage.split(",")) {
				if (id.trim().length() > 0) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void initViews() {
		initTitleBar();
		bindRightButton();
		GridView gridView = (GridView) findViewById(R.id.gridViewMember);
		stageAdapter = new StageAdapter(this);
		stageAdapter.setData(Arrays.asList(StuStage.values()));
		gridView.setAdapter(stageAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				selectedStage = (StuStage) stageAdapter.getItem(position);
				if (selectedStage != null) {
					StageCache.getInstance().toggleStage(
							ChoseStageActivity.this, selectedStage.getName());
					stageAdapter.setCheckedPosition(position);
					stageAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void bindRightButton() {
		Button rightButton = (Button) findViewById(R.id.btn_right);
		rightButton.setText(ChoseStageActivity.this.getString(R.string.next));
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String selectedStage = StageCache.getInstance().getStageJson(
						ChoseStageActivity.this);
				// The check reads StageCache rather than the selectedStage field, so stages
				// toggled on earlier visits also count.
				if (hasSelection(selectedStage)) {
					Bundle bundle = new Bundle();
					bundle.putString("areaId", areaId);
					bundle.putBoolean("isFromSetting", fromSetting);
					openActivity(SelectSchoolActivity.class, bundle);
				} else {
					Toast.makeText(ChoseStageActivity.this,
							R.string.registerchosestagetip, Toast.LENGTH_LONG)
							.show();
				}
			}
		});
	}
}
