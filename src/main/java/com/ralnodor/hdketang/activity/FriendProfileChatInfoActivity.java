/*
 * Shows a chat-info screen with a contact's name and avatar. onCreate reads "person_id" and
 * "person_name" from the intent and calls initView, which shows the passed name at once, wires the
 * header tap to FriendProfileActivity and starts LoadFriendTask. The task reads the friend from
 * FriendDao in doInBackground. Its post-execute step replaces the name with the stored register
 * name and loads the avatar, or toasts the lookup error. A lazily created progress dialog is shown
 * in onPreExecute and dismissed when the result arrives.
 */
package com.ralnodor.hdketang.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.util.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.async.FixedAsyncTask;

public class FriendProfileChatInfoActivity extends BaseActivity{

	private String personId;
	private String personName;
	/**
	 * Created on first use by showProgressDialog and reused for later loads.
	 */
	private ProgressDialog progressDialog;
	private FriendDao friendDao;

	private void initView() {
		((TextView)findViewById(R.id.title)).setText("聊天信息");
		((TextView)findViewById(R.id.person_name)).setText(personName);
		// Tapping the header opens the full profile for the same person_id.
		findViewById(R.id.header_lay).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendProfileChatInfoActivity.this,FriendProfileActivity.class);
				intent.putExtra("person_id", personId);
				startActivity(intent);
			}
		});
		findViewById(R.id.add_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		// Started last, after the views hold the name from the intent, so the screen is never
		// blank while the lookup runs.
		new LoadFriendTask().execute();
		super.afterInitView();
	}
	
	/**
	 * Cancelable, so the user can dismiss the spinner with back while the lookup is still running.
	 */
	protected ProgressDialog showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.waiting));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
		}
		progressDialog.show();
		return progressDialog;
	}
	
	/**
	 * Called only from showFriend, after onPreExecute has created the dialog; an
	 * IllegalArgumentException, which Android throws when the window is no longer attached, is
	 * ignored.
	 */
	protected void dismissProgressDialog() {
		try {
			progressDialog.dismiss();
		} catch (IllegalArgumentException e) {
		}
	}
	
	private class LoadFriendTask extends FixedAsyncTask<Void, Void, Friend> {
		/**
		 * Records the lookup exception so that showFriend can toast its message instead of
		 * silently showing nothing.
		 */
		private Exception error;

		protected Friend loadFriend(Void... params) {
			try {
				return friendDao.getFriendById(FriendProfileChatInfoActivity.this, personId);
			} catch (Exception e) {
				this.error = e;
				return null;
			}
		}

		protected void showFriend(Friend friend){
			dismissProgressDialog();
			// When no row exists and no error occurred, the name from the intent stays and the
			// header keeps its layout image.
			if (friend != null){
				((TextView)findViewById(R.id.person_name)).setText(friend.getRegisterName());
				String backupAddress = AppConfig.getInstance().getBackupAddress();
				String url = backupAddress + friend.getHeader_image_url();
				ImageLoader.getInstance().displayImage(url, (ImageView)findViewById(R.id.header),
						DisplayOptions.sampledOptionsForPlaceholder(R.drawable.f_default_header));
			}else if (error != null){
				Toast.makeText(FriendProfileChatInfoActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();

			}

		}

		@Override
		protected Friend doInBackground(Void... params) {
			return loadFriend(params);
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Friend result) {
			showFriend(result);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_friend_profile_chatinfo);
		// Without extras, no field is set and no lookup starts.
		if(getIntent().getExtras() != null) {
			personId = getIntent().getExtras().getString("person_id");
			personName = getIntent().getExtras().getString("person_name");
			Logger.logInfo("person_id=" + personId + "; person_name=" + personName);
			friendDao = new FriendDao();
			initView();
		}
	}
}
