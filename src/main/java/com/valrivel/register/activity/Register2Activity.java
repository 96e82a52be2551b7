/*
 * Runs the second registration step. It shows the cached mobile and verification code, saves the
 * entered code and sends it to checkEduAccount. The JSON reply decides the next step: an "error"
 * key shows its message, and isNewReg 1 marks a new registration and opens SelectCityActivity.
 * Otherwise a "forRole" of "t" or "s" fills the cached account, school and subjects from the
 * reply, then opens ShowAllInputInfoActivity for teachers or SuccessActUserActivity for other
 * roles. The back button asks for confirmation in a dialog before finishing.
 */
package com.valrivel.register.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.CourseSubjects;
import com.ralnodor.hdketang.util.DialogHelper;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.cache.AccountInfoCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.DomainCache;
import com.valrivel.register.cache.SchoolCache;
import com.valrivel.register.cache.SubjectCache;
import com.valrivel.register.entity.AcountInfo2;
import com.valrivel.register.entity.School;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 注册第二步：提交校验码，查询教育卡账号信息，根据结果进入下一页或提示错误信息。
 */
public class Register2Activity extends BaseActivity implements View.OnClickListener {

	/**
	 * 查询ＥＤＵ是否注册过账号
	 * @param validCode
	 *            校验码
	 */
	private void verifyValidCode(String validCode) {
		// A null or empty code only shows a tip and sends no request.
		if (TextUtils.isEmpty(validCode)) {
			showTip(R.string.registervalidcodeisnulltip);
		} else {
			Response.Listener<String> listener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						
						// Dismissed first, so the loading indicator closes even when the parsing
						// below fails.
						dismissLoading();
						// The reply must be a JSON object. Any other text throws JSONException and
						// ends in the parse_error message.
						JSONObject jsonO = new JSONObject(response);
						// The presence of the "error" key alone selects this branch; "message"
						// must then exist, or the parse error is shown instead.
						if (jsonO.has("error")) {
							showMessage(jsonO.getString("message"));
						} else {
							// getString throws if "isNewReg" is missing; the catch below then
							// shows an error message.
							int isnew = StringUtil.parseInt(jsonO
									.getString("isNewReg"));
							if (isnew == 1) {
								AcountInfo2 accountInfo2 = AccountInfoCache
										.getInstance().getAccountInfo(
												Register2Activity.this);
								accountInfo2.setIsNewReg(1);
								// "username" is required. If it is missing, the exception skips
								// the save and navigation below, so the cache keeps its old
								// values.
								accountInfo2.setEduCardUsername(jsonO.getString("username"));
								AccountInfoCache
										.getInstance()
										.saveAccountInfo(
												Register2Activity.this,
												accountInfo2);
								Intent intent = new Intent(
										Register2Activity.this,
										SelectCityActivity.class);
								startActivity(intent);
							} else {
								// When isNewReg is not 1 and "forRole" is absent, nothing more
								// happens: the loading indicator is closed but no message or
								// screen follows.
								if (jsonO.has("forRole")) {
									AcountInfo2 accountInfo2 = AccountInfoCache
											.getInstance().getAccountInfo(
													Register2Activity.this);
									accountInfo2.setIsNewReg(0);
									if (StringUtil
											.getNotNullStr(
													jsonO.getString("forRole"))
											.equals("t")) {
										accountInfo2
												.setRole(AcountInfo2.RoleDefine.teacher);

										// The teacher data is nested as text: teacher, then
										// groupOfUser, then areaId are each read with getString
										// and parsed again. Every level must parse as an object,
										// or the whole reply ends in the parse error.
										JSONObject jsonOT = new JSONObject(
												jsonO.getString("teacher"));

										JSONObject jsonOG = new JSONObject(
												jsonOT.getString("groupOfUser"));
										JSONObject jsonOA = new JSONObject(
												jsonOG.getString("areaId"));
										School school = new School();
										school.schoolId = jsonOG.getString("groupCode");
										school.schoolName = jsonOG.getString("groupName");
										// The stage is stored as the JSON text of the array, for
										// example ["2","3"], not as a list.
										school.stage = jsonOT
												.getJSONArray("studyStageCodes")
												.toString();
										// The school is saved before the subjects and the account.
										// A failure later in this branch leaves the new school
										// cached while the account keeps its old values.
										SchoolCache.getInstance().saveSchool(getActivityContext(), school);

										JSONArray jsonARR = jsonOT
												.getJSONArray("subjects");
										// Each subject id string becomes an int and then a name
										// through CourseSubjects; for example "3" is looked up as
										// 3.
										for (int i = 0; i < jsonARR.length(); i++) {
											int id = StringUtil
													.parseInt(jsonARR
															.getString(i));
											String subjectName = CourseSubjects
													.getNameById(id);
											// Added only when absent, since the toggle would remove a cached one.
											if (!SubjectCache.getInstance().containsSubject(
													Register2Activity.this, subjectName)) {
												SubjectCache.getInstance()
														.toggleSubject(
																Register2Activity.this,
																subjectName);
											}
										}
									} else if (StringUtil
											.getNotNullStr(
													jsonO.getString("forRole"))
											.equals("s")) {
										JSONObject jsonOS = new JSONObject(
												jsonO.getString("student"));
										JSONObject jsonOP = null;
                                        // Each parent key must exist, because getString throws
                                        // outside the inner try, which ends in the parse error. An
                                        // empty value skips that parent, and text that does not
                                        // parse as an object leaves it null.
                                        if(StringUtil.getNotNullStr(jsonOS
                                                .getString("parent1")).length()>0){
										    try {
                                                jsonOP = new JSONObject(jsonOS
                                                        .getString("parent1"));
										    } catch (Exception e1) {
											    jsonOP = null;
										    }
                                        }
										JSONObject jsonOP1 = null;
                                        if(StringUtil.getNotNullStr(jsonOS
                                                .getString("parent2")).length()>0){
										    try {
                                                jsonOP1 = new JSONObject(jsonOS
                                                        .getString("parent2"));
										    } catch (Exception e) {
											    jsonOP1 = null;
										    }
                                        }
										JSONObject jsonOP2 = null;
                                        if(StringUtil.getNotNullStr(jsonOS
                                                .getString("parent3")).length()>0){
										    try {
                                                jsonOP2 = new JSONObject(jsonOS
                                                    .getString("parent3"));
										    } catch (Exception e1) {
											    jsonOP2 = null;
										    }
                                        }
										JSONObject jsonOSchool = new JSONObject(
												jsonOS.getString("school"));
										JSONObject jsonOA = new JSONObject(
												jsonOSchool.getString("areaId"));
										School school = new School();
										// The school id comes from the student object, while the
										// name comes from the nested school object.
										school.schoolId = jsonOS.getString("schoolId");
										school.schoolName = jsonOSchool.getString("groupName");
										SchoolCache.getInstance().saveSchool(getActivityContext(), school);

										// The student role is taken from AppConfig as text and
										// parsed to an int.
										accountInfo2
												.setRole(StringUtil
														.parseInt(AppConfig
																.getInstance()
																.getStudentRole()));
										// Only parents whose objects parsed set a contact number;
										// each parsed one must contain "contactNumber".
										if (jsonOP != null) {
											accountInfo2.setParentmobile1(jsonOP.getString("contactNumber"));
										}

										if (jsonOP1 != null) {
											accountInfo2.setParentmobile2(jsonOP1.getString("contactNumber"));
										}

										if (jsonOP2 != null) {
											accountInfo2.setParentmobile3(jsonOP2.getString("contactNumber"));
										}
										DomainCache.getInstance().getDomain(Register2Activity.this);
									}

									accountInfo2.setEduCardUsername(jsonO.getString("username"));
									AccountInfoCache
											.getInstance()
											.saveAccountInfo(
													Register2Activity.this,
													accountInfo2);
									// Routing uses the role after this update. If "forRole" was
									// neither "t" nor "s", the role already in the cache decides.
									if (accountInfo2.getRole() == AcountInfo2.RoleDefine.teacher) {
										Intent intent = new Intent(Register2Activity.this,ShowAllInputInfoActivity.class);
										startActivity(intent);
									}else{
										Intent intent = new Intent(Register2Activity.this,SuccessActUserActivity.class);
										startActivity(intent);
									}
								}
							}
						}
					} catch (Exception e) {
						// Any JSON error lands here; it is printed and an error message is shown.
						e.printStackTrace();
						showMessage(getString(R.string.parse_error));
					}
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Posts the cleanup to the UI thread; it closes the loading indicator and
					// shows the text mapped from the Volley error.
					runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            String errorMessage = new ErrorMessageHelper().getErrorMessage(getActivityContext(),
                                    error);
                            showMessage(errorMessage);
                        }
                    });
				}
			};

			// Shown before the request; the success and error paths each dismiss it.
			super.showLoading(R.string.registervalidEDUtip);
			RegisterApi.checkEduAccount(getActivityContext(), validCode, listener, errorListener);
		}
	}

	/**
	 * 判断是否能提交数据，目前总是通过
	 * @return true验证通过，false验证失败
	 */
	private boolean canSubmit() {
		return true;
	}

	/**
	 * 显示退出注册界面提示框
	 */
	private void showExitDialog(){
        try {
            // If building the dialog throws, the exception is printed and tapping back has no
            // visible effect.
            final Dialog dialog = DialogHelper.getInstance().showDialogWithAlpha(this, R.layout.act_register_validcode_returntip, Gravity.CENTER, 1.0F);
            TextView showinfo = (TextView) dialog.findViewById(R.id.showinfo);
            showinfo.setText(R.string.registe_validcode_return_tip);
            dialog.findViewById(R.id.btn_dengdai).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The first button only closes the dialog and keeps the user on this
                            // step.
                            dialog.dismiss();
                        }
                    });
            dialog.findViewById(R.id.btn_fanhui).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The second button finishes this activity, which returns to the
                            // previous screen.
                            finish();
                        }
                    });
        }catch(Exception e){
            e.printStackTrace();
        }
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added to the shared ActivityStack so the final screen can close the whole registration
		// flow.
		ActivityStack.getInstance().addActivity(this);//添加到栈

		setContentView(R.layout.act_register2);
		TextView title = (TextView) this.findViewById(R.id.title); // 标题
		title.setText(R.string.registeracountinfotitletip);
		// Refills the last saved code, so a code typed before leaving reappears on return.
		fillFields();// 填充字段
		this.initBackButton();// 返回按钮
		bindRegisterButton();// 监听注册按钮
	}

	protected void fillFields() {
		AcountInfo2 accountInfo = AccountInfoCache.getInstance()
				.getAccountInfo(this);
		if (accountInfo != null) {
			// The mobile is shown read-only here; it is changed on the previous step.
			TextView mobileText = (TextView) findViewById(R.id.mobile); // 手机号码
			if (mobileText != null) {
				mobileText.setText(accountInfo.getMobile());
			}
			
			EditText validCodeText = (EditText) findViewById(R.id.validcode); // 校验码
			if (validCodeText != null) {
				validCodeText.setText(accountInfo.getValidationCode());
			}
		}
	}

	/**
	 * 绑定注册按钮点击事件
	 */
	public void bindRegisterButton() {
		Button registerBtn = (Button) this.findViewById(R.id.register);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AcountInfo2 accountInfo = AccountInfoCache.getInstance()
						.getAccountInfo(Register2Activity.this);
				EditText validCodeText = (EditText) findViewById(R.id.validcode); // 校验码
				// The code is saved to the cache before the request, so it survives even if
				// verification fails.
				accountInfo.setValidationCode(validCodeText.getText().toString());
				AccountInfoCache.getInstance().saveAccountInfo(Register2Activity.this, accountInfo);
				
				if (Register2Activity.this.canSubmit()) {
					verifyValidCode(accountInfo.getValidationCode());
				}
			}
		});
	}

	/**
	 * Replaces the base back button handling so that a tap opens the exit dialog instead of
	 * leaving at once.
	 */
	@Override
	protected void initBackButton() {
		// 返回按钮
		ImageButton backImageButton = (ImageButton) this
				.findViewById(R.id.image_btn_left);
		backImageButton.setVisibility(View.VISIBLE);
		backImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showExitDialog();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View arg0) {
	}
}
