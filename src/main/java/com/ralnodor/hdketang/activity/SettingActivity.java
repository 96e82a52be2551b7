/*
 * Shows the signed-in user's personal centre. onCreate wires the row click handlers once; each
 * onResume reloads the user from the database, draws avatar, name and mobile, hides rows by role,
 * then loads SSO school and class info into two text views. Parents changing school or class
 * confirm in a dialog and then use a picker started for result; a result with "selected" true sets
 * needSsoRefresh and starts a contact update, so the next loadSsoInfo forces fresh SSO data. A
 * contact update also runs on resume whenever a stored preference flag asks for one, and only a
 * successful update clears that flag.
 */
package com.ralnodor.hdketang.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.b.user.UserApi;
import com.ralnodor.hdketang.entity.SSOAuthInfo;
import com.ralnodor.hdketang.entity.SSOClassInfo;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.contact.ContactSyncController;
import com.ralnodor.hdketang.account.AccountManager;
import com.ralnodor.hdketang.account.UrlBuilder;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserCache;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.register.activity.SelectCityActivity;
import com.valrivel.register.activity.SelectClassActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

/***
 * 个人中心
 * 
 */
public class SettingActivity extends BaseActivity {
	/**
	 * Set to this in onCreate; the anonymous listeners use it wherever they need a Context.
	 */
	private Context context;
	/**
	 * Reloaded on every onResume; the school and class handlers return early while it is null,
	 * because no role is known yet.
	 */
	private User user;
	private ImageView headerImage;
	private ImageLoader imageLoader;
	/**
	 * Last non-null SSO response. Until it arrives, chooseSchoolOrClass finds no area or school
	 * and shows a "please log in again" message instead of opening a picker.
	 */
	private SSOAuthInfo ssoAuthInfo;
	/**
	 * Created in onCreate before initViews, so it is ready before the first onResume calls
	 * loadSsoInfo.
	 */
	private AccountManager ssoHelper;
	private TextView schoolText;
	private TextView classText;
	/**
	 * Set by onActivityResult and read and reset by loadSsoInfo. onActivityResult runs before
	 * onResume, so the reload that follows a picker sees it.
	 */
	private boolean needSsoRefresh = false;
	
	/**
	 * Binds the title and click handlers; runs once from onCreate. The handlers read user and
	 * ssoAuthInfo when clicked, so they see the values from the latest onResume and SSO response.
	 */
	private void initViews() {
		((TextView)this.findViewById(R.id.title)).setText(getResources().getString(R.string.bottom_tab_4));

		ImageView rightBtn = (ImageView)this.findViewById(R.id.image_btn_right);
		
		this.findViewById(R.id.user_info_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(SettingActivity.this,UserInfoActivity.class);
				intent.putExtra("preview", getString(R.string.bottom_tab_4));
				startActivity(intent);
			}
		});
		//关于我们
		this.findViewById(R.id.about_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AccountManager helper = new AccountManager(getActivity());
				helper.openPublicWebActivity(getActivity());
			}
		});
		
		this.findViewById(R.id.qianniukefu_layout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the online service page; the URL comes from UrlBuilder for code 4148, and
				// webTitle true is passed along with a fixed title.
				Intent i = new Intent(context, UXinPublicWebActivity.class);
				String url = new UrlBuilder().buildUrl(context, 4148);
				i.putExtra("url", url );
				i.putExtra("title", "在线客服");
				i.putExtra("webTitle",true);
				context.startActivity(i);
			}
		});
		
		schoolText = (TextView)findViewById(R.id.tv_content_myschool);
		this.findViewById(R.id.rl_my_school).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			   // Teachers get no action on the school row, and onResume also hides its arrow for
			   // them. Parents confirm through the transfer dialog with target 1 (school). Any
			   // other role gets a warning toast.
			   if(user==null){
				   return;
			   }
			   if(user.isTeacher()){
				   return;
			   }
			   if(user.isParent()){
				   showTransferDialog(1);
				   return;
			   }
			   
			   showToast(R.string.warning_sc_select);
			}
		});
		
		classText = (TextView)findViewById(R.id.tv_content_myclass);
		this.findViewById(R.id.rl_my_class).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(user==null){
					return;
				}
				// Teachers go straight to the class chooser without the confirmation dialog.
				// Parents confirm first with target 0 (class).
				if(user.isTeacher()){
					chooseSchoolOrClass(0);
					return;
				}
				
				if(user.isParent()){
					showTransferDialog(0);
					return;
				}
				
				showToast(R.string.warning_sc_select);
			}
		});
		
		this.findViewById(R.id.cache_manager_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, CacheManagerActivity.class);
				startActivity(intent); 
			}
		});
		
		this.findViewById(R.id.collection_manager_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, FavoritesActivity.class);
				startActivity(intent); 
			}
		});
		
		this.findViewById(R.id.stucard_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, StuCardManagerActivity.class);
				startActivity(intent); 
			}
		});
	    
		this.headerImage = (ImageView)this.findViewById(R.id.header);	
		imageLoader = ImageLoader.getInstance();
		//按键监听
		this.findViewById(R.id.settings_layout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(SettingActivity.this,SettingMoreActivity.class);
				startActivity(intent);
			}
		});
	}
	/**
	 * 加载用户统一身份认证信息
	 */
	private void loadSsoInfo() {
		Listener<SSOAuthInfo> listener = new Listener<SSOAuthInfo>() {
			
			@Override
			public void onResponse(SSOAuthInfo data) {
				// A null response leaves the cached info and both texts as they were.
				if (data != null) {
					ssoAuthInfo = data;
					schoolText.setText(data.getSchoolName());
					// Class names are joined with "、". Example: classes A and B build "A、B、", and
					// the substring drops the last character to give "A、B". No classes clears the
					// text.
					if(data.schoolClasses != null && data.schoolClasses.size() > 0) {
						String classNames = "";
						for(SSOClassInfo classInfo : data.schoolClasses){
							classNames += classInfo.className + "、";
						}
						if(classNames.length() > 0) {
							// Each loop pass appends one separator, so this removes exactly the
							// trailing one.
							classNames = classNames.substring(0, classNames.length() - 1);
						}
						classText.setText(classNames);
					} else {
						classText.setText("");
					}
				}
			}
		};
		ErrorListener errorListener = new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Failures are only logged, so the school and class texts keep their previous
				// content.
				Logger.logError("sso login error: " + new ErrorMessageHelper().getErrorMessage(context, error));
			}
		};
		
		// After a picker selection, SSO auth and student status are both refreshed. Otherwise
		// ensureSsoAuth is used, and student status is fetched only when UserCache holds none.
		if (needSsoRefresh) {
			ssoHelper.refreshSsoAuth(listener, errorListener);
			ssoHelper.refreshStudentStatus();
		} else {
			ssoHelper.ensureSsoAuth(listener, errorListener);
			if(UserCache.loadStudentInfo() == null) {
				ssoHelper.refreshStudentStatus();
			}
		}
		// Reset right after the requests are issued, so only the first load after a selection
		// forces a refresh.
		needSsoRefresh = false;
	}
	
	
	//更新通讯录成功监听
	protected Listener<Void> contactsSuccessListener =  new Listener<Void>() {

		@Override
		public void onResponse(Void response) {
			Logger.logInfo("更新通讯录完毕，结束时间:"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			// Closes the progress dialog that updateContacts opened, then clears locally stored
			// contact data.
			DialogHelper.getInstance().dismissProgress();
			ContactSyncController controller=new ContactSyncController();
			controller.clearLocalData(getApplicationContext());
			Toast.makeText(SettingActivity.this, R.string.update_contacts_success_tip, Toast.LENGTH_LONG).show();
			// Tells FriendsActivity to reload contacts, and clears the request flag so onResume
			// does not start the update again.
			PrefUtil.putBoolean(getActivity(), FriendsActivity.RELOAD_CONTACTS_FLAG, true);
			PrefUtil.putBoolean(getActivity(),ContactSyncController.updateSignKey, false);
			
		}
	};

	private ErrorListener contactsErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// Unlike the success path, this leaves the updateSignKey flag set, so the next
			// onResume tries the update again.
			DialogHelper.getInstance().dismissProgress();
			String message=getString(R.string.update_contacts_failure_tip)+":"+new ErrorMessageHelper().getErrorMessage(SettingActivity.this, error);			
			DialogHelper.showAlert(SettingActivity.this, message);			
		}
	};
	
	//更新联系人
	private void updateContacts(){
		// The progress dialog stays open until one of the two contact listeners dismisses it.
		Logger.logInfo("开始更新通讯录，开始时间:"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		DialogHelper.getInstance().showProgress(this, "正在更新通讯录,请稍后...");
		UserApi.fetchGroupsByUserType(this, contactsSuccessListener, contactsErrorListener);
	}
	
	/***
	 * 弹出转换学校/班级dialog
	 * 
	 * @param target
	 */
	private void showTransferDialog(final int target){
		
		// Confirm closes the dialog and passes target on to chooseSchoolOrClass; cancel only
		// closes it.
		showAlertDialog("转班/转校调整",UserCache.getClassChangeHint(),"确定","取消",
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog();
						chooseSchoolOrClass(target);
					}
				},new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog();
					}
				}				
		, null);
	}
	
	/**
	 * 选择学校/班级流程
	 */
	private void chooseSchoolOrClass(int target) {
		// target 1 picks a school through SelectCityActivity, and any other value picks a class.
		// Both pickers use request code 0, which onActivityResult checks.
		Intent intent = null;
		if (target == 1) {
			if(ssoAuthInfo != null && ssoAuthInfo.getAreaInfo() != null){
				// 有区域信息，选择学校
				if(!TextUtils.isEmpty(ssoAuthInfo.getRegFlg()) && "2".equals(ssoAuthInfo.getRegFlg())){
					showToast(R.string.warning_sc_select);
					return;
				}
				intent = new Intent(SettingActivity.this, SelectCityActivity.class);
				intent.putExtra("areaId", ssoAuthInfo.getAreaInfo().areaId);
				intent.putExtra("isFromSetting", true);
				startActivityForResult(intent, 0);
			} else {
				showMessage("缺少区域信息，请重新登录！");
			}
		} else {
			if(ssoAuthInfo != null && !TextUtils.isEmpty(ssoAuthInfo.getSchoolId())) {			
				// 有学校，选班级
				if(user.isTeacher()) {
					// 老师跳转到选择班级列表
					intent = new Intent(SettingActivity.this, ClassListModifyActivity.class);
					// Started without a result, so returning from this list neither refreshes SSO
					// data nor updates contacts.
					startActivity(intent);
				} else {
					if(!TextUtils.isEmpty(ssoAuthInfo.getRegFlg()) && "2".equals(ssoAuthInfo.getRegFlg())){
						showToast(R.string.warning_sc_select);
						return;
					}
					// 其他身份跳转到选择班级
					intent = new Intent(SettingActivity.this, SelectClassActivity.class);
					intent.putExtra("school_id", ssoAuthInfo.getSchoolId());
					intent.putExtra("isFromSetting", true);
					startActivityForResult(intent, 0);
				}
			} else {
				showMessage("缺少学校信息，请重新登录！");
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker with no result data is ignored. Only an extra "selected" of true
		// triggers the refresh and the contact update.
		if (requestCode == 0 && data != null) {
			boolean flag = data.getExtras().getBoolean("selected", false);
			if (flag) {
				needSsoRefresh = true;
				updateContacts();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_setting);
		// context and ssoHelper must be set before initViews and before the first onResume,
		// because the handlers and loadSsoInfo use them.
		context = this;
		ssoHelper = new AccountManager(this);
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For Back, the home screen is launched and super is not called, so the default Back
		// handling does not run here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on each resume, so profile changes made on other screens show when the user
		// returns.
		this.user = UserDbUtil.getCurrentUser(this);
		if(user != null) {
			Logger.logInfo("header url:"+user.getHeader_image_url());
			String backupAddress = AppConfig.getInstance().getBackupAddress();
			// The avatar URL is the backup address followed by the user's relative header path;
			// lxr_head is shown until it loads.
			String headerUrl = backupAddress+user.getHeader_image_url();
			imageLoader.displayImage(headerUrl, headerImage, DisplayOptions.sampledOptionsForPlaceholder(R.drawable.lxr_head));
		     ((TextView)this.findViewById(R.id.name)).setText(user.getRealName());
		     ((TextView)this.findViewById(R.id.tel)).setText(getString(R.string.mobile)+"："+user.getMobile());
		     // Teachers lose the student-card row and the school arrow, which matches the school
		     // row doing nothing for them. Students lose only the student-card row.
		     if(user.isTeacher()){
				findViewById(R.id.stucard_layout).setVisibility(View.GONE);
				findViewById(R.id.iv_myschool_arrow).setVisibility(View.GONE);
		     }
		     if(user.isStudent()){
		    	findViewById(R.id.stucard_layout).setVisibility(View.GONE); 
		     }
		     loadSsoInfo();
		}
		//如果申请了更新通讯录,则更新
		boolean isNeedUpdateContact=PrefUtil.getBooleanValue(getActivity(), ContactSyncController.updateSignKey);
		if(isNeedUpdateContact){
			updateContacts();
		} 
	}
}
