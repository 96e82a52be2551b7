/*
 * More-settings screen. onCreate loads the current user and then wires the rows. The role-switch
 * row appears only when the accounts stored for this user parse into at least two entries;
 * choosing another account opens RoleSwitchActivity with that account. Logout, after confirmation,
 * runs LogoutTask, which ends in ActivityRegistry.logout. The activity is registered with EventBus
 * from onStart to onStop, and while registered, onEvent opens a web page or shows a message.
 */
package com.ralnodor.hdketang.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.ActivityRegistry;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.contact.FriendConverter;
import com.ralnodor.hdketang.account.AccountManager;
import com.ralnodor.hdketang.module.event.MessageEvent;
import com.ralnodor.hdketang.util.SelectAreaPopupUtil;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

/***
 * 更多设置
 * 
 * 
 */
public class SettingMoreActivity extends BaseActivity {

	/**
	 * Must be loaded before initViews, because loadFriends reads its mobile and register name.
	 */
	User user;


	/**
	 * Stays null when parsing fails. Its order must match the popup's entries, because the clicked
	 * view's tag is used as an index into it.
	 */
	private List<Friend> friends;
    AddMenuPopup homeActivityRef;
    LayoutInflater inflater;
	@SuppressLint("NewApi")
	private void initViews() {
		//标题
		((TextView) this.findViewById(R.id.title)).setText(getResources().getString(R.string.settings_hint));
		ImageButton btn = (ImageButton) this.findViewById(R.id.image_btn_left);
		if (btn != null) {
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		//设置角色切换
		if(loadFriends()) {
			View role_switch = findViewById(R.id.role_switch_layout);
			role_switch.setVisibility(View.VISIBLE);
			role_switch.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showRoleSwitch();
				}
			});
		}
		//设置消息提醒设置
		this.findViewById(R.id.remind_set_layout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(SettingMoreActivity.this,RemindSettingActivity.class);
				startActivity(intent);
			}
		});
		
		//修改密码
		this.findViewById(R.id.rl_modify_pwd).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Password change goes through AccountManager built with code 4113 and its login()
				// flow.
				AccountManager accMgr = new AccountManager(getActivity(), 4113) ;
				accMgr.login();
			}
		});
		
		//关于我们
		this.findViewById(R.id.about_layout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingMoreActivity.this,AboutActivity.class);
				startActivity(i);
			}
		});
		
		
		final ImageLoader imageLoader = ImageLoader.getInstance();
		// 清除图片缓存
		this.findViewById(R.id.clear_cache_layout).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				new AlertDialog.Builder(SettingMoreActivity.this,AlertDialog.THEME_HOLO_LIGHT).setTitle("提示").setMessage("要清除图片和声音文件吗？")
						.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Confirm clears only the ImageLoader disk cache; cancel does
								// nothing.
								imageLoader.clearDiskCache();
							}
						}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create().show();

			}
		});
		//注销
		this.findViewById(R.id.logout_layout).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				new AlertDialog.Builder(SettingMoreActivity.this,AlertDialog.THEME_HOLO_LIGHT).setTitle("确定退出帐号？")
						.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {								
								// Runs only after the user confirms in the dialog.
								new LogoutTask().execute();
							}
						}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create().show();

			}
		});

	}	
	
	
	private  boolean isCurrentUser(Friend friend){	 
		// Compares user ids with equals, so the friend's id must not be null.
		return friend.getUserId().equals(this.user.getUserId());
	}
	
	/**
	 * 加载已登录的账号
	 */
	private boolean loadFriends() {
		// 读取已登录账号列表
		String friendJson = com.ralnodor.hdketang.activity.base.ActivityHelper.loadAccountsJson(this, user.getMobile(),
				user.getRegisterName());
		
		
		TypeToken<List<Friend>> tp = new TypeToken<List<Friend>>() {};
		List f_list;
		try {
			f_list = GsonUtil.fromJson(friendJson,tp);
			friends = new FriendConverter().convert(f_list);
		} catch (DataParseError e) {
			e.printStackTrace();
		}
		
		if (friends == null || friends.size() <= 1) {
			return false;
	    }
		return true;
	}
	
	/**
	 * The popup lists friends under the settings layout. On confirm it closes, and choosing the
	 * current user does nothing.
	 */
	private void showRoleSwitch() {
	  final SelectAreaPopupUtil  popup=new SelectAreaPopupUtil();
	  popup.setConfirmListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			popup.dismiss();
			int position=(Integer) v.getTag();
			Friend fr=friends.get(position); 
			if(isCurrentUser(fr)){
				return;
			}			
			Intent intent = new Intent(SettingMoreActivity.this, RoleSwitchActivity.class);
			Bundle bundle = new Bundle();
			// 如果密码未存，填充为当前登录用户的
			if(TextUtils.isEmpty(fr.getPwd())){
				fr.setPwd(user.getPassword());
			}			
			bundle.putSerializable("swith_role", fr);
			intent.putExtras(bundle);
			SettingMoreActivity.this.startActivity(intent);	
		}
	  });
	  
      popup.show(findViewById(R.id.layout_settting_more),getActivity(),friends);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		setContentView(R.layout.act_setting_more);
		user = UserDbUtil.getCurrentUser(this);
		initViews();
	}	
	

	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}	
	
	/**
	 * The background step returns true, and onPostExecute passes that result to onLogoutDone,
	 * which calls ActivityRegistry.logout with this activity.
	 */
	private class LogoutTask extends FixedAsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return this.logoutInBackground(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onLogoutDone(result);
		}

		protected Boolean logoutInBackground(Void... params) {
			return true;
		}

		protected void onLogoutDone(Boolean result) {
			ActivityRegistry.getInstance().logout((Context) getActivity());
		}

	}
	
	
	 //****************************接收消息*****************************************
    public void onEvent(MessageEvent event){
    	// The pending dialog is closed first. A successful event with data opens
    	// UXinPublicWebActivity with that data; otherwise a non-empty message is shown.
    	dismissDialog();
        if(event.success&&(event.data!=null)){
        	openActivity(UXinPublicWebActivity.class, event.data);            	
        } else {
	        if(!TextUtils.isEmpty(event.message)){
	        	showMessage(event.message);
	        }
        }            
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so onEvent is called only while the activity is
		// started.
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
}
