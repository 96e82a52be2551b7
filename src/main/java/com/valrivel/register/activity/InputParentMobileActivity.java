/*
 * Registers the account from the parent-mobile form and, for student accounts, can then upload the
 * parent mobiles as family numbers. The Next button copies the form into the cached AcountInfo2,
 * validateParentInfo checks it, and submitRegistration sends a teacher or electronic-card
 * registration through RegisterApi. A teacher response opens RegisterSuccessActivity directly; a
 * student response stores the returned username and calls showBindAccountDialog, whose confirm
 * button runs saveFamilyNumbers. Each step reads and writes the same AccountInfoCache entry, so
 * the username saved after registration is the one saveFamilyNumbers later sends.
 */
package com.valrivel.register.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.entity.FamilyNumEntity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.api.card.CardInfoApi;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.PrefUtil;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.cache.AccountInfoCache;
import com.valrivel.register.cache.SnCache;
import com.valrivel.register.entity.AcountInfo2;
import com.valrivel.register.entity.GradeInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// 注册时填写家长信息
public class InputParentMobileActivity extends BaseActivity implements
		OnClickListener { 

	/**
	 * Kept so the family-number success callback can close the bind dialog; it stays null when the
	 * card type skips the dialog.
	 */
	private Dialog mBindDialog;

	/**
	 * Runs the checks in order and stops at the first failure, showing one toast and returning
	 * false. The trimmed name must be non-empty; mobile 2, when non-empty, must differ from mobile
	 * 1; mobile 3, when non-empty, must differ from both. Example: mobiles 13800000000, empty,
	 * 13800000000 pass the second check and fail the third. Number format is not checked here.
	 */
	private boolean validateParentInfo(AcountInfo2 acountInfo) {
		boolean result = true;
		
		if (StringUtil.getNotNullStr(acountInfo.getRealname()).trim()
				.length() <= 0) {
			result = false;
			Toast.makeText(InputParentMobileActivity.this,
					getString(R.string.registernoinputnametip),
					Toast.LENGTH_LONG).show();
		} else if (StringUtil.getNotNullStr(acountInfo.getParentmobile2())
				.length() > 0
				&& acountInfo.getParentmobile2().equals(
						acountInfo.getParentmobile1())) {
			result = false;
			Toast.makeText(
					InputParentMobileActivity.this,
					getString(R.string.registerinputteachermobilenotrepeatetip),
					Toast.LENGTH_LONG).show();
		} else if (StringUtil.getNotNullStr(acountInfo.getParentmobile3())
				.length() > 0
				&& (acountInfo.getParentmobile3().equals(
						acountInfo.getParentmobile1()) || acountInfo
						.getParentmobile3().equals(acountInfo.getParentmobile2()))) {
			result = false;
			Toast.makeText(
					InputParentMobileActivity.this,
					getString(R.string.registerinputteachermobilenotrepeatetip),
					Toast.LENGTH_LONG).show();
		}
		return result;
	}

	/**
	 * Shows a progress dialog and then picks the endpoint by the cached role. Teachers go to
	 * submitTeacherRegistration. Everyone else goes to submitElectronicCardRegistration with the
	 * SnCache info, the school, grade and class codes stored under "regist_class", and the cached
	 * account. Both listeners dismiss the progress dialog first.
	 */
	private void submitRegistration() { 
		DialogHelper.getInstance().showProgress(InputParentMobileActivity.this,
				getString(R.string.registersubmitregistertip));
		GradeInfo.ClassInfo classinfo = (GradeInfo.ClassInfo) PrefUtil.readObject(getContext(),
				"regist_class");

		// 提交注册信息
		Response.Listener resplistener = new Response.Listener<String>() {

			@Override
			public void onResponse(String rs) {
				try {
					DialogHelper.getInstance().dismissProgress();
					
					// A null body only closes the progress dialog.
					if (rs != null) {
						JSONObject json = new JSONObject(rs);
						AcountInfo2 acountInfo = AccountInfoCache.getInstance()
								.getAccountInfo(getBaseContext());
						// The response key shows which kind of account was created, and its value
						// becomes the cached username.
						if (json.has("teacher_account")) {
							acountInfo.setUsername(json.getString("teacher_account")); 
							
							AccountInfoCache.getInstance().saveAccountInfo(getBaseContext(), acountInfo);
							
							startActivity(new Intent(getBaseContext(), RegisterSuccessActivity.class));
						} else if (json.has("student_account")) {
							// 注册成功关联亲情号
							acountInfo.setUsername(json.getString("student_account"));
							
							AccountInfoCache.getInstance().saveAccountInfo(getBaseContext(), acountInfo);
							
							showBindAccountDialog();
						} else { 
							// The generic unknown-error text is used unless "error" is present;
							// its value is itself a JSON string whose "message" field replaces
							// that text.
							String error = getBaseContext().getResources().getString(R.string.unknow_error);
							if(json.has("error")){
								JSONObject errorJson = new JSONObject(json.getString("error"));
								error = errorJson.getString("message");
							}
							showErrorMessage(error);
						}
					}
				} catch (Exception e) {
					// Parse failures, including a missing "message", are only printed, so the user
					// sees no error.
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListner = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					DialogHelper.getInstance().dismissProgress();
					String errorinfo = new ErrorMessageHelper()
							.getErrorMessage(getContext(), error);
					showErrorMessage(errorinfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		if (AccountInfoCache.getInstance().getAccountInfo(getBaseContext())
				.getRole() == AcountInfo2.RoleDefine.teacher) {
			RegisterApi.submitTeacherRegistration(InputParentMobileActivity.this,
					resplistener,
					errorListner); 
		} else {
			RegisterApi.submitElectronicCardRegistration(
					InputParentMobileActivity.this,
					SnCache.getInstance().getSnInfo(InputParentMobileActivity.this),
					classinfo.schoolId, classinfo.gradeCode, classinfo.classCode,
					AccountInfoCache.getInstance().getAccountInfo(
							InputParentMobileActivity.this), resplistener,
					errorListner); 
		}
	}
 
	/**
	 * Parses the card type from SnCache. When it equals 1, registration ends at
	 * RegisterSuccessActivity with no dialog. Otherwise a dialog asks whether to set the parent
	 * mobiles as family numbers.
	 */
	private void showBindAccountDialog() {
		try {
			int device_type = 1;
			int devicetype = StringUtil.parseInt(SnCache
					.getInstance().getSnInfo(getContext()).getCardType());

			if (device_type != devicetype) {
				DialogHelper dialogHelper = DialogHelper.getInstance();
				
				final Dialog dialog = dialogHelper.showDialogWithAlpha(getContext(), R.layout.act_register_bindqinqinghaotip,Gravity.CENTER, 1.0f);
				mBindDialog = dialog;
				TextView tv = (TextView) dialog.findViewById(R.id.showinfo);

				AcountInfo2 acountInfo = AccountInfoCache.getInstance()
						.getAccountInfo(getContext()); 
				
				// Builds HTML with mobile 1 and each non-empty extra mobile in red, one per line,
				// rendered by Html.fromHtml.
				String numbers = "是否把家长账号<br/><font color='#ff0000'>"
						+ acountInfo.getParentmobile1() + "</font>";
				if (StringUtil.getNotNullStr(acountInfo.getParentmobile2())
						.length() > 0) { 
					numbers = numbers + "<br/><font color='#ff0000'>"
							+ acountInfo.getParentmobile2() + "</font>";
				} if (StringUtil.getNotNullStr(acountInfo.getParentmobile3())
						.length() > 0) { 
					numbers = numbers + "<br/><font color='#ff0000'>"
							+ acountInfo.getParentmobile3() + "</font>";
				}
				numbers = numbers + "<br/>" + "设置为亲情号";
				tv.setText(Html.fromHtml(numbers));

				// Confirm starts the upload; the dialog is closed only by the upload's success
				// path.
				dialog.findViewById(R.id.queding).setOnClickListener(
						new OnClickListener() { 

							@Override
							public void onClick(View v) { 
								saveFamilyNumbers();
							}
						});
				Button btn = (Button) dialog.findViewById(R.id.lijidenglu);

				// Cancel skips the upload and leaves this activity open beneath the success
				// screen.
				dialog.findViewById(R.id.quxiao).setOnClickListener(
						new OnClickListener() { 
							@Override
							public void onClick(View v) {
								startActivity(new Intent(getContext(),RegisterSuccessActivity.class));
								dialog.dismiss();
							}
						});
			} else {
				startActivity(new Intent(getContext(), RegisterSuccessActivity.class));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one FamilyNumEntity per non-empty parent mobile and keeps the slot number as its id
	 * and remark suffix. For example, mobiles 1 and 3 with 2 empty give ids "1" and "3". The list
	 * is sent with the cached username and the getSn() value from SnCache.
	 */
	private void saveFamilyNumbers() {
		try {
			// 上传家庭号码的数据
			final AcountInfo2 acountInfo = AccountInfoCache.getInstance()
					.getAccountInfo(getContext());
			List<FamilyNumEntity> pNumlist = new ArrayList<FamilyNumEntity>();  
			if (StringUtil.getNotNullStr(acountInfo.getParentmobile1())
					.length() > 0) { 
				FamilyNumEntity FamilyNum = new FamilyNumEntity();
				FamilyNum.setMobile(acountInfo.getParentmobile1());
				FamilyNum.setRemark("亲情号1");
				FamilyNum.setId("1");
				pNumlist.add(FamilyNum);
			} if (StringUtil.getNotNullStr(acountInfo.getParentmobile2())
					.length() > 0) { 
				FamilyNumEntity FamilyNum = new FamilyNumEntity();
				FamilyNum.setMobile(acountInfo.getParentmobile2());
				FamilyNum.setRemark("亲情号2");
				FamilyNum.setId("2");
				pNumlist.add(FamilyNum);
			} if (StringUtil.getNotNullStr(acountInfo.getParentmobile3())
					.length() > 0) {
				FamilyNumEntity FamilyNum = new FamilyNumEntity();
				FamilyNum.setMobile(acountInfo.getParentmobile3());
				FamilyNum.setRemark("亲情号3");
				FamilyNum.setId("3");
				pNumlist.add(FamilyNum);
			} 
			CardInfoApi.updateFamilyNumbers(
					getContext(),
					acountInfo.getUsername(),
					SnCache.getInstance()
							.getSnInfo(getContext()).getSn(),
					pNumlist, new Listener<String>() {

						@Override
						public void onResponse(String response) {
							JSONObject json;
							try {
								json = new JSONObject(response);
								// Only a response with a "status" key counts as success: it
								// toasts, opens the success screen, closes the bind dialog and
								// finishes this activity. Any other response changes nothing.
								if (json != null && json.has("status")) {
									showToast(R.string.scm_modify_ok); 													
									startActivity(new Intent(getContext(),RegisterSuccessActivity.class));
									if (mBindDialog != null && mBindDialog.isShowing()) {
										mBindDialog.dismiss();
									}
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}, new ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							String errorinfo = new ErrorMessageHelper()
									.getErrorMessage(getContext(), error);
							// The dialog stays open on failure, so confirm can be pressed again.
							Logger.logError("getFamilyInfo error: "
									+ errorinfo);
							showErrorMessage(errorinfo);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
 
	/**
	 * Shows the account's own mobile as parent 1 in a TextView, because the Next handler always
	 * uses it as parent mobile 1. It also refills the two editable fields from any cached values.
	 */
	protected void fillMobileFields() {

		AcountInfo2 acountInfo = AccountInfoCache.getInstance().getAccountInfo(
				InputParentMobileActivity.this);
		if (acountInfo != null) {
			TextView tv = (TextView) findViewById(R.id.parnet1mobile);
			if (tv != null) {
				getResources().getString(R.string.registervalidcodesendtip);
				tv.setText(acountInfo.getMobile());
			} 
			if(StringUtil.getNotNullStr(acountInfo.getParentmobile2()).length() > 0){
				EditText ev2 = (EditText) findViewById(R.id.parentmobile2);
				ev2.setText(acountInfo.getParentmobile2());
			} 
			if(StringUtil.getNotNullStr(acountInfo.getParentmobile3()).length() > 0){
				EditText ev3 = (EditText) findViewById(R.id.parentmobile3);
				ev3.setText(acountInfo.getParentmobile3());
			}
		}
	}

	/**
	 * Copies the name and mobiles into the cached account and saves them before validating, so the
	 * entered values persist even when validation fails. Submission runs only when validation
	 * passes.
	 */
	public void setNextClickListener() {
		Button nextBtn = (Button) findViewById(R.id.next);
		nextBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				AcountInfo2 acountInfo = AccountInfoCache.getInstance()
						.getAccountInfo(InputParentMobileActivity.this);
				acountInfo
						.setRealname(((TextView) findViewById(R.id.name))
								.getText().toString());
				acountInfo.setParentmobile1(acountInfo.getMobile());
				acountInfo.setParentmobile2(((EditText) findViewById(R.id.parentmobile2))
						.getText().toString());
				acountInfo.setParentmobile3(((EditText) findViewById(R.id.parentmobile3))
						.getText().toString());
				AccountInfoCache.getInstance().saveAccountInfo(
						InputParentMobileActivity.this, acountInfo);

				if (validateParentInfo(acountInfo)) {
					submitRegistration();
				}
			}
		});

	}

	/**
	 * Empty; the Next button and the dialog buttons have their own listeners.
	 */
	@Override
	public void onClick(View v) {
	 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) { 

		super.onCreate(savedInstanceState);
		// The layout must be set before fillMobileFields and setNextClickListener look up views.
		setContentView(R.layout.act_register_input_parent_mobile);
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(R.string.registerparentaccounttip);

		fillMobileFields();

		initTitleBar();

		setNextClickListener();

	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();

	} 


}
