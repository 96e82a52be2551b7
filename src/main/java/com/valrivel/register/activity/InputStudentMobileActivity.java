/*
 * Takes the number in the dianzixueshengzhengmobile field and either opens ScanActivity directly
 * or first texts that number and waits for the send result. The "actionType" extra, read in
 * onCreate before initViews, picks the flow. Action 0 sends the SMS for business type 5 and scans
 * directly for other types; action 1 always sends the SMS. sendImeiSms registers a one-shot
 * receiver whose success path calls goToScan, and onDestroy unregisters any receiver still
 * waiting.
 */
package com.valrivel.register.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.util.DialogHelper;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.register.cache.AccountInfoCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.BusinessTypeCache;
import com.valrivel.register.entity.AcountInfo2;

import java.util.Iterator;

// 注册时填写电子学生证手机号码
public class InputStudentMobileActivity extends BaseActivity implements
		OnClickListener { 
	/**
	 * Created by registerSmsSentReceiver and attached to every SMS part sent by sendImeiSms.
	 */
	PendingIntent pendingSentIntent; 
	/**
	 * Receiver registered by the latest registerSmsSentReceiver call, until it gets its result.
	 */
	private BroadcastReceiver smsSentReceiver;
	/**
	 * Stays 0 unless the starting intent's extras set "actionType". With any value other than 0 or
	 * 1, the Next button does nothing after validation.
	 */
	private int actionType = 0; 

	/**
	 * Each call registers a receiver for "SENT_SMS_ACTION" that unregisters itself at its first
	 * result. RESULT_OK continues to the scan screen; any other result only shows an error
	 * toast.
	 */
	private void registerSmsSentReceiver(final Context ctx) { 
		try{
			
			pendingSentIntent = PendingIntent.getBroadcast(ctx, 0, new Intent("SENT_SMS_ACTION"), 0);
	
			BroadcastReceiver sentMessageYes = new BroadcastReceiver() {
	
				@Override
				public void onReceive(Context context, Intent intent) { 
					DialogHelper.getInstance().dismissProgress();
					// The receiver leaves at its first result, so when the text is split into
					// parts only the first reported part decides success or failure.
					ctx.unregisterReceiver(this);
					// The field is cleared only while it still holds this receiver, so onDestroy
					// does not unregister it a second time.
					if (smsSentReceiver == this) {
						smsSentReceiver = null;
					}
					switch (getResultCode()) {
						case Activity.RESULT_OK:
							Toast.makeText(ctx, R.string.send_shortmessage_success, Toast.LENGTH_SHORT).show();
							goToScan();
							break;
						default:
							Toast.makeText(ctx, R.string.send_shortmessage_error, Toast.LENGTH_SHORT).show();
							break;
					}
				}
	
			};
	
			// 监听短信发送结果
			ctx.registerReceiver(sentMessageYes, new IntentFilter("SENT_SMS_ACTION")); 
			smsSentReceiver = sentMessageYes;
		}catch(Exception e){
			e.printStackTrace();
		}
	} 

	/**
	 * Checks only the trimmed length: empty gives the missing-number toast and anything other than
	 * 11 characters gives the length toast. Example: " 1380013800 " trims to 10 characters and
	 * fails the second check.
	 */
	private boolean validateStudentMobile(String snumber) {
		boolean result = true;
		try {
			if (snumber.trim().length() <= 0) {
				result = false;
				Toast.makeText(getContext(),
						R.string.registerinputstudentmobileisnulltip,
						Toast.LENGTH_SHORT).show();
			} else if (snumber.trim().length() != 11) {
				result = false;
				Toast.makeText(getContext(),
						R.string.registermobilenot11lenghttip,
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
 
	private void readActionType() {
		if (getIntent().getExtras() != null) {
			actionType = getIntent().getExtras().getInt("actionType", 0);
		}
	}

	private boolean canProceed() {

		return true;
	} 

	/**
	 * With action 0, the number is saved again and this activity stays under ScanActivity. With
	 * action 1, nothing is saved, "comefrom" is set to "huanji" and this activity finishes.
	 */
	private void goToScan() {
		if (actionType == 0) {
			AcountInfo2 acountInfo = AccountInfoCache.getInstance()
					.getAccountInfo(InputStudentMobileActivity.this);
			acountInfo
					.setDianzixueshengzhengmobile(((EditText) findViewById(R.id.dianzixueshengzhengmobile))
							.getText().toString());
			AccountInfoCache.getInstance().saveAccountInfo(
					InputStudentMobileActivity.this, acountInfo);

			startActivity(new Intent(InputStudentMobileActivity.this,
					ScanActivity.class));
		} else if (actionType == 1) {
			Intent intent = new Intent(InputStudentMobileActivity.this,
					ScanActivity.class);
			intent.putExtra("comefrom", "huanji");
			startActivity(intent);
			finish();
		}
	}

	// 发送短信
	private void sendImeiSms() {

		// The progress dialog opens before the number check, so the invalid branch must dismiss
		// it; on the valid branch the send-result receiver dismisses it.
		DialogHelper.getInstance().showProgress(getContext(),
				getContext().getString(R.string.regist_sendingmsg));

		String phoneNumber = ((EditText) findViewById(R.id.dianzixueshengzhengmobile))
				.getText().toString();
		/* 检验电话号码的有效性 */
		if (!TextUtils.isEmpty(phoneNumber) && StringUtil.isMobile(phoneNumber)) {
			String message = "get imei and 2.4g id " + phoneNumber;
			// The receiver is registered before any part is sent, so the result broadcast cannot
			// arrive unheard.
			registerSmsSentReceiver(InputStudentMobileActivity.this);
			SmsManager smsManager = SmsManager.getDefault(); 
			// divideMessage splits the text into SMS-sized parts, and each part carries the same
			// pending intent.
			Iterator<String> messages = smsManager.divideMessage(message).iterator();
			while (messages.hasNext()) {
				smsManager.sendTextMessage(phoneNumber, null, messages.next(),
						pendingSentIntent, null);
			}
		} else {
			DialogHelper.getInstance().dismissProgress();
			showToast(R.string.scm_errorinfo_mobile);
		}
	}

	protected void initViews() {
		AcountInfo2 acountInfo = AccountInfoCache.getInstance().getAccountInfo(
				InputStudentMobileActivity.this);
		if (acountInfo != null
				&& StringUtil.getNotNullStr(
						acountInfo.getDianzixueshengzhengmobile()).length() > 0) {
			((EditText) findViewById(R.id.dianzixueshengzhengmobile))
					.setText(acountInfo.getDianzixueshengzhengmobile());
		}

		// Overrides the title set in onCreate. Business type 5 under action 0, and action 1, both
		// put registerhuoquerweimatip on the title and button and show the tip view.
		if (actionType == 0) {
			if (BusinessTypeCache.getInstance().getBusinessType(
					InputStudentMobileActivity.this) == 5) { 
				((TextView) findViewById(R.id.title))
						.setText(R.string.registerhuoquerweimatip);
				((Button) findViewById(R.id.next))
						.setText(R.string.registerhuoquerweimatip);
				findViewById(R.id.tipinfo).setVisibility(View.VISIBLE);
			} else {
				((TextView) findViewById(R.id.title))
						.setText(R.string.registerinputstudentmobiletitle);
			} 
		} else if (actionType == 1) {
			((TextView) findViewById(R.id.title))
					.setText(R.string.registerhuoquerweimatip);
			((Button) findViewById(R.id.next))
					.setText(R.string.registerhuoquerweimatip);
			findViewById(R.id.tipinfo).setVisibility(View.VISIBLE);
		}
	}

	public void setNextClickListener() {
		Button nextBtn = (Button) findViewById(R.id.next);
		nextBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (validateStudentMobile(((EditText) findViewById(R.id.dianzixueshengzhengmobile))
						.getText().toString())) {
					if (actionType == 0) { 

						// The validated number is cached before branching, so both the SMS path
						// and the direct scan path keep it.
						AcountInfo2 acountInfo = AccountInfoCache
								.getInstance().getAccountInfo(
										InputStudentMobileActivity.this);
						acountInfo
								.setDianzixueshengzhengmobile(((EditText) findViewById(R.id.dianzixueshengzhengmobile))
										.getText().toString());
						AccountInfoCache.getInstance().saveAccountInfo(
								getBaseContext(), acountInfo);
						if (BusinessTypeCache.getInstance().getBusinessType(
								InputStudentMobileActivity.this) == 5) {
							sendImeiSms();
						} else {
							goToScan();
						}
					} else if (actionType == 1) {
						sendImeiSms();
					}
				}
			}
		});
	}

	/**
	 * Empty; the Next button has its own listener.
	 */
	@Override
	public void onClick(View v) {
	 
				
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) { 

		super.onCreate(savedInstanceState); 
		ActivityStack.getInstance().addActivity(this);

		setContentView(R.layout.act_register_input_student_mobile);  
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(R.string.registerinputstudentmobiletitle);
		// Must come before initViews, which branches on actionType.
		readActionType();
		initViews();

		initTitleBar();

		setNextClickListener();

	}

	
	@Override
	protected void onDestroy() {
		// Unregisters a receiver whose send result never arrived; IllegalArgumentException is
		// caught in case it is already unregistered.
		if (smsSentReceiver != null) {
			try {
				unregisterReceiver(smsSentReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			smsSentReceiver = null;
		}
		super.onDestroy();

	}
  


}
