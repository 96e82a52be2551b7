/*
 * Shows the current student's card screen: the student's name, card type and live-in-school state,
 * plus rows for family numbers, attendance, changing the bound phone and card management. onCreate
 * reads the student number from UserCache and wires every row. Each onResume re-reads the cached
 * card info and sends two server requests whose answers update the labels and the local caches.
 * Picking a new state in the dialog sends it to the server and then reloads the state. The card
 * type cached in UserCache decides which rows open their screen and which only show an error
 * toast: 0 means no card, 1 means an unsupported card.
 */
package com.ralnodor.hdketang.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.api.card.CardInfoApi;
import com.ralnodor.hdketang.entity.StudentCardInfo;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.constant.StudyModeHelper;
import com.ralnodor.hdketang.account.AccountManager;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserCache;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.widget.StateSelectDialog;
import com.ralnodor.hdketang.widget.StateSelectListener;
import com.valrivel.lbs.data.local.LocalUserStore;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.ui.activity.DuLianKaEditActivity;
import com.valrivel.register.activity.InputStudentMobileActivity;
import com.valrivel.register.activity.ScanActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学生卡功能管理
 */
public class StuCardManagerActivity extends BaseActivity {
	/**
	 * Holds the activity itself; dialogs, preferences, request calls and intents all use it.
	 */
	private Context context;
	private User user;
	
	private TextView stateText;
	private TextView cardNameText;
	private TextView cardTypeText;
	
	/**
	 * Built on the first tap of the state row and reused on every later tap.
	 */
	private StateSelectDialog stateDialog;//状态选择
	
	/**
	 * Read once in onCreate; when it is empty, all three network methods return early without
	 * sending a request.
	 */
	private String studentId;
	/**
	 * Reloaded from UserCache in refreshData; while it is null, the phone-rebind and
	 * card-management rows show scm_errorinfo_card instead of opening a screen.
	 */
	private StudentCardInfo cardInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_stucard_manager);
		context = this;
		user = UserDbUtil.getCurrentUser(this);
		studentId = UserCache.getStudentNumber();
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here rather than in onCreate means that coming back from the edit screens
		// opened by this activity shows the latest values.
		refreshData();
	}

	/**
	 * 刷新数据
	 */
	private void refreshData() {
		//1.刷新姓名
		cardNameText.setText(UserCache.getRealName());
		
		//2.刷新读联卡信息
		cardInfo = UserCache.loadStudentCardInfo();
		// loadCardInfo saves the server answer to UserCache but does not reassign cardInfo, so the
		// field only picks up that answer on the next refreshData.
		loadCardInfo();
		//3.刷新住校信息
		loadLiveSchool();
	}

	@SuppressLint("NewApi")
	private void initViews(){
		((TextView)findViewById(R.id.title)).setText(R.string.title_stucart_manager);
		ImageButton mLeftButton = (ImageButton) findViewById(R.id.image_btn_left);
		if(mLeftButton != null){
			mLeftButton.setVisibility(View.VISIBLE);
			mLeftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		stateText = (TextView) findViewById(R.id.tv_stustate);
		cardNameText = (TextView) findViewById(R.id.tv_cardname);
		cardTypeText = (TextView) findViewById(R.id.tv_cardtype);
		
		// Shows the cached type at once; loadCardInfo later replaces the label with the server's
		// type when that value is 0 or more.
		int type = UserCache.getCardType();
		cardTypeText.setText(StudyModeHelper.getInstance().getCardTypeName(type));
		
		// Last stored mode, or -1 when none has been saved; -1 is passed to getModeName as is.
		int oldStudyMode = PrefUtil.getInt(context, "student_live_school", -1);
		stateText.setText(StudyModeHelper.getInstance().getModeName(oldStudyMode));
		
		findViewById(R.id.set_stustate_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(stateDialog == null){
					stateDialog = new StateSelectDialog(context, new StateSelectListener() {
						@Override
						public void onCancel() {}

						@Override
						public void onItemSelected(int arg0, Object arg2) {
							stateDialog.dismiss();
							saveStudentState(arg0);
						}
					},StudyModeHelper.getInstance().getStudyModeItems());
				}
				stateDialog.show();
			}
		});
		//设置亲情号码
		findViewById(R.id.set_family_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The no-card check runs before the unsupported check, so with type 0 only the
				// no-card toast appears.
				if (!hasCard()) {
					showToast(R.string.scm_errorinfo_nocard);
				} else if(isCardUnsupported()){
					showToast(R.string.scm_errorinfo_nosurport);
				} else {
					startActivity(new Intent(StuCardManagerActivity.this, 
							SettingFamilyActivity.class));
				}
			}
		});
		
		//学生考勤
		findViewById(R.id.set_attendence_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!hasCard()) {
					showToast(R.string.scm_errorinfo_nocard);
				} else {
					openAttendance();
				}
			}
		});
		
		//更换绑定手机号
		findViewById(R.id.set_cardnum_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!hasCard()) {
					showToast(R.string.scm_errorinfo_nocard);
				} else if(cardInfo == null){
					showToast(R.string.scm_errorinfo_card);
				} else {
					// The comparison is against the string "5" because the server sends card_type
					// as text; type 5 opens phone-number entry with actionType 1, and every other
					// type opens the scan screen.
					if(String.valueOf(5).equals(cardInfo.getCard_type())){
						Intent it = new Intent();
						it.setClass(context, InputStudentMobileActivity.class);
						it.putExtra("actionType", 1);
						startActivity(it);
					}else{
						Intent intent = new Intent(context, ScanActivity.class);
						intent.putExtra("comefrom", "huanji");
						intent.putExtra("back", "finish");
						startActivity(intent);
					}
				}
			}
		});
		
		//读联卡管理
		findViewById(R.id.set_familynum_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!hasCard()) {
					showToast(R.string.scm_errorinfo_nocard);
				} else if(isCardUnsupported()){
					showToast(R.string.scm_errorinfo_nosurport);
				} else if(cardInfo != null){
					Intent it = new Intent();
					it.setClass(context, DuLianKaEditActivity.class);
					startActivity(it);
				} else {
					showToast(R.string.scm_errorinfo_card);
				}
			}
		});
	}
	
	/**
	 * 获取学生住校信息
	 */
	private void loadLiveSchool(){
		if(TextUtils.isEmpty(studentId)){
			Logger.logError("缺少学生信息");
			return;
		}
		CardInfoApi.getStudentInfo(context, studentId, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if(!TextUtils.isEmpty(response)){
					try {
						JSONObject statusJson = new JSONObject(response);
						if(statusJson !=null && statusJson.has("live_in_school")){
							String liveSchool = statusJson.getString("live_in_school");
							if(!TextUtils.isEmpty(liveSchool)){
								// The mode is always displayed, but only values of 0 or more are
								// stored. For example, an answer of "-1" shows the name for -1
								// while the preference keeps its previous mode.
								int newStudyMode = Integer.valueOf(liveSchool);
								stateText.setText(StudyModeHelper.getInstance().getModeName(newStudyMode));
								if(newStudyMode >= 0) {
									PrefUtil.putInt(context, "student_live_school", newStudyMode);
								}
							}else {
								Logger.logError("live_in_school is null.");
							}
						}else {
							Logger.logError("live_in_school is null.");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.logError("getStudentInfo error: " + new ErrorMessageHelper().getErrorMessage(context, error));
				// A failed request replaces any earlier label with "无".
				stateText.setText("无");
			}
		});
	}
	
	/**
	 * 获取读联卡信息
	 */
	private void loadCardInfo(){
		if(TextUtils.isEmpty(studentId)){
			Logger.logError("缺少学生信息");
			return;
		}
		CardInfoApi.getCardInfo(context, studentId, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if(!TextUtils.isEmpty(response)){
					try {
						JSONObject statusJson = new JSONObject(response);
						// Only card_type is checked for presence; if card_no or mobile is missing,
						// getString throws JSONException and nothing is saved to the cache.
						if(statusJson !=null && statusJson.has("card_type")){
							String card_type = statusJson.getString("card_type");
							String card_no = statusJson.getString("card_no");
							String mobile = statusJson.getString("mobile");
							
							StudentCardInfo info = new StudentCardInfo();
							info.setCard_type(card_type);
							info.setCard_no(card_no);
							info.setMobile(mobile);
							UserCache.saveStudentCardInfo(info);
							
							// The card info is cached whatever its type, but the label changes
							// only for types of 0 or more.
							int newCardType = Integer.valueOf(card_type);
							if(newCardType >= 0) {
								cardTypeText.setText(StudyModeHelper.getInstance().getCardTypeName(newCardType));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.logError("getCardInfo error: " + new ErrorMessageHelper().getErrorMessage(context, error));
			}
		});
	}
	
	/**
	 * 保存学生住校信息
	 */
	private void saveStudentState(final int newState){
		if(TextUtils.isEmpty(studentId)){
			Logger.logError("缺少学生信息");
			showToast(R.string.scm_errorinfo_stu);
			return ;
		}
		CardInfoApi.setStudentInfo(context, studentId, newState
				,new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// An empty or non-JSON response throws JSONException, which is caught.
						// Success is recognised only by a "status" object; in that case the state
						// is reloaded from the server so the label shows the value the server
						// stored.
						try {
							JSONObject statusJson = new JSONObject(response);
							if(statusJson !=null && statusJson.has("status")){
								JSONObject json = statusJson.getJSONObject("status");
								Logger.logInfo("setStudentInfo ok: " + json.getString("code") + "->" + json.getString("message"));
								showToast(R.string.scm_modify_ok);
								loadLiveSchool();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
				        // The same text is logged and shown to the user.
				        String errorMsg = new ErrorMessageHelper().getErrorMessage(context, error);
				        Logger.logError( "setStudentInfo error: " + errorMsg);
				        showToastText(errorMsg);
					}
				});
	}
	
	/**
	 * 考勤管理
	 */
	private void openAttendance(){
		// Attendance is delegated entirely to AccountManager.openLbsPage.
		AccountManager manager = new AccountManager(context);
		manager.openLbsPage();
	}
	
	/**
	 * 获取当前用户表
	 * 
	 * @return 当前用户表
	 */
	private PingAnTongUserTable findCurrentUserTable(){
		// Each user whose student code does not match sets the result to the first list entry, and
		// a match sets it to itself, so the value from the last loop pass wins. With [A,B,C] and a
		// match on B, the result is A; with a match on C, it is C. An empty or null list returns
		// null.
		PingAnTongUserTable mLatestUser = null;
		ArrayList<PingAnTongUserTable> userList = LocalUserStore.getInstance().getUsers(StuCardManagerActivity.this);
		if (userList != null && userList.size() != 0) {
			for (PingAnTongUserTable user : userList) {
				String stuCode = UserCache.getStudentNumber();
				if (TextUtils.isEmpty(stuCode) || !stuCode.equals(user.getStuCode())) {
					mLatestUser = userList.get(0);
				} else {
					mLatestUser = user;
				}
			}
		}
		return mLatestUser;
	}
	
	/**
	 * 是否有读联卡
	 * 
	 * @return true 有卡
	 */
	private boolean hasCard(){
		// Only type 0 counts as having no card; any other value, including a negative one, counts
		// as a card.
		return UserCache.getCardType() == 0 ? false : true;
	}
	
	/**
	 * 是否有不支持的读联卡
	 * 
	 * @return true 卡类型不支持
	 */
	private boolean isCardUnsupported(){
		// Only the family-number and card-management rows check this; attendance and phone rebind
		// do not.
		return UserCache.getCardType() == 1;
	}
}
