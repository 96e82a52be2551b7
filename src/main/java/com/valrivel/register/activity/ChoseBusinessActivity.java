/*
 * Offers three registration roles and records the choice in shared caches before moving on. The
 * R.id.teacherzhuce entry sets the teacher role and opens Register1Activity.
 * R.id.dianzixushengzhengzhuce and R.id.rl_zhinengxueshengka both set the student role, save
 * business type 1 or 5 respectively in BusinessTypeCache, and open InputStudentMobileActivity.
 * Each handler first calls navigateByRole with its own id, which compares the new choice with the
 * role already cached and calls ActivityStack.finishAll on a switch. The account is then read from
 * AccountInfoCache, or created if none is cached, and saved back with the new role.
 */
package com.valrivel.register.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.util.PrefUtil;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.cache.AccountInfoCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.BusinessTypeCache;
import com.valrivel.register.cache.SnCache;
import com.valrivel.register.entity.AcountInfo2;
import com.valrivel.register.entity.GradeInfo;

import org.json.JSONObject;

/**
 * 用户身份选择—如：教师注册/电子学生证注册
 */
public class ChoseBusinessActivity extends BaseActivity implements
		RightButtonBinder {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with ActivityStack, the same singleton that navigateByRole calls finishAll on.
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.act_register_chosebusiness2);
		((TextView) findViewById(R.id.title))
				.setText(R.string.registerchosebusinesstip);
		initTitleBar();
		findViewById(R.id.teacherzhuce).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This call must come before setRole below, because navigateByRole reads
						// the previously cached role; after saveAccountInfo it would only see the
						// new one.
						navigateByRole(R.id.teacherzhuce);
						AcountInfo2 accountInfo = AccountInfoCache
								.getInstance().getAccountInfo(ChoseBusinessActivity.this.getContext());
						if (accountInfo == null) {
							// When no account is cached, this is the first role choice, so a blank
							// AcountInfo2 is started.
							accountInfo = new AcountInfo2();
						}
						accountInfo.setRole(AcountInfo2.RoleDefine.teacher);
						AccountInfoCache.getInstance().saveAccountInfo(
								ChoseBusinessActivity.this,
								accountInfo);
						openActivity(Register1Activity.class);
					}
				});

		findViewById(R.id.dianzixushengzhengzhuce).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						navigateByRole(R.id.dianzixushengzhengzhuce);
						AcountInfo2 accountInfo = AccountInfoCache
								.getInstance().getAccountInfo(ChoseBusinessActivity.this.getContext());
						if (accountInfo == null) {
							accountInfo = new AcountInfo2();
						}
						accountInfo.setRole(AcountInfo2.RoleDefine.student);
						AccountInfoCache.getInstance().saveAccountInfo(
								ChoseBusinessActivity.this,
								accountInfo);
						// Business type 1 marks this student entry; R.id.rl_zhinengxueshengka
						// saves 5 for the same student role.
						BusinessTypeCache.getInstance().saveBusinessType(ChoseBusinessActivity.this, 1);
						startActivity(new Intent(ChoseBusinessActivity.this,
								InputStudentMobileActivity.class));
					}
				});
		findViewById(R.id.rl_zhinengxueshengka).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						navigateByRole(R.id.rl_zhinengxueshengka);
						AcountInfo2 accountInfo = AccountInfoCache
								.getInstance().getAccountInfo(ChoseBusinessActivity.this.getContext());
						if (accountInfo == null) {
							accountInfo = new AcountInfo2();
						}
						accountInfo.setRole(AcountInfo2.RoleDefine.student);
						AccountInfoCache.getInstance().saveAccountInfo(
								ChoseBusinessActivity.this,
								accountInfo);
						BusinessTypeCache.getInstance().saveBusinessType(ChoseBusinessActivity.this, 5);
						startActivity(new Intent(ChoseBusinessActivity.this,
								InputStudentMobileActivity.class));
					}
				});
	}
	
	/**
	 * Compares against the role cached before this tap, and does nothing when no account is
	 * cached. Any id other than R.id.teacherzhuce counts as a student choice. For example, a
	 * cached student tapping the teacher entry, or a cached teacher tapping either student entry,
	 * triggers finishAll, while choosing the same role again leaves the stack alone.
	 */
	private void navigateByRole(int resId){
		AcountInfo2 accountInfo = AccountInfoCache
				.getInstance().getAccountInfo(ChoseBusinessActivity.this.getContext());
		if(accountInfo != null){
			if(resId == R.id.teacherzhuce){
				if(accountInfo.getRole() == AcountInfo2.RoleDefine.student){
					ActivityStack.getInstance().finishAll(ChoseBusinessActivity.this.getContext());
				}
			}else{
				if(accountInfo.getRole() == AcountInfo2.RoleDefine.teacher){
					ActivityStack.getInstance().finishAll(ChoseBusinessActivity.this.getContext());
				}
			}
		}
	}

	@Override
	public void bindRightButton() {
		// Shows the left image button in the title bar; tapping it opens Register1Activity and
		// finishes this screen.
		ImageButton btn_left=(ImageButton) findViewById(R.id.image_btn_left);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openActivity(Register1Activity.class);
				finish();
			}
		});
	}

	private void submitRegister() {
		DialogHelper.getInstance().showProgress(this, getString(R.string.registersubmitregistertip));

		final GradeInfo.ClassInfo class1 = (GradeInfo.ClassInfo) PrefUtil
				.readObject(getContext(), "regist_class");

		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String json) {
				try {
					DialogHelper.getInstance().dismissProgress();
					if (json != null) {
						JSONObject responseJson = new JSONObject(json);
						AcountInfo2 account = AccountInfoCache
								.getInstance().getAccountInfo(ChoseBusinessActivity.this);
						if (responseJson.has("teacher_account")) {
							account.setUsername(responseJson
									.getString("teacher_account"));
							AccountInfoCache.getInstance()
									.saveAccountInfo(ChoseBusinessActivity.this, account);
						} else if (responseJson.has("student_account")) {
							account.setUsername(responseJson
									.getString("student_account"));
							AccountInfoCache.getInstance()
									.saveAccountInfo(ChoseBusinessActivity.this, account);
						} else {
							String errorMsg = getResources().getString(
									R.string.unknow_error);
							if (responseJson.has("error")) {
								JSONObject error = new JSONObject(
										responseJson.getString("error"));
								errorMsg = error.getString("message");
							}
							showToast(errorMsg);
						}
						startActivity(new Intent(ChoseBusinessActivity.this, RegisterSuccessActivity.class));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					DialogHelper.getInstance().dismissProgress();
					String errorMsg = new ErrorMessageHelper()
							.getErrorMessage(ChoseBusinessActivity.this.getContext(), error);
					showToast(errorMsg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		RegisterApi.submitElectronicCardRegistration(ChoseBusinessActivity.this,
				SnCache.getInstance().getSnInfo(ChoseBusinessActivity.this),
				class1.schoolId, class1.gradeCode, class1.classCode,
				AccountInfoCache.getInstance().getAccountInfo(ChoseBusinessActivity.this),
				listener, errorListener);
	}

}
