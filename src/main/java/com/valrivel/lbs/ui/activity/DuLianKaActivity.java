/*
 * Shows the stored contact number and opens the edit screen when its row is tapped.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.valrivel.lbs.common.data.LbsPhoneProvider;

public class DuLianKaActivity extends BaseActivity {
	/**
	 * Also runs from onResume, so the number shown is re-read after the edit screen closes. Any
	 * exception while binding the views is printed and not rethrown.
	 */
	private void showCardNumber() {
		try {
			super.setupTitleBar();
			((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.dulianka_set));
			((TextView) findViewById(R.id.duliankahao)).setText(LbsPhoneProvider.getInstance().getPhoneNumber(this));
			findViewById(R.id.duliankahao_rl).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(DuLianKaActivity.this, DuLianKaEditActivity.class);
					startActivity(intent);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_dulianka);
		showCardNumber();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showCardNumber();
	}

}
