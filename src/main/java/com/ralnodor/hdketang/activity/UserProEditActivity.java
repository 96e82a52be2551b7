/*
 * Edits one profile field and saves it to the server. The field is chosen by whichever intent
 * extra is present, checked in a fixed order. initViews sets the title and the text box from that
 * extra. Saving sends the typed text through AccountApi.updateUserInfo under the matching server
 * field name. On success the returned User is stored through UserDbUtil and the screen closes.
 */
package com.ralnodor.hdketang.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.account.AccountApi;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.http.listener.LocalProcessor;

public class UserProEditActivity extends BaseActivity {

	private EditText nameEdit;
	/**
	 * Only one of these five is expected to be non-null; when several are set, the first in the
	 * order nickName, realName, sign, verifyState, gender decides both the title and the saved
	 * field.
	 */
	private String nickName;
	private String gender;
	private String realName;
	private String verifyState;
	private String sign;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_edit_profile);
		// Opens with the soft keyboard already visible.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		if (getIntent().getExtras() != null) {
			realName = getIntent().getExtras().getString("realname");
			nickName = getIntent().getExtras().getString("nick_name");
			gender = getIntent().getExtras().getString("gender");
			verifyState = getIntent().getExtras().getString("verify_state");
			sign = getIntent().getExtras().getString("sign");
		}
		initViews();
	}

	private void initViews() {
		ImageButton backBtn = (ImageButton) findViewById(R.id.image_btn_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserProEditActivity.this.finish();
			}
		});

		nameEdit = (EditText) findViewById(R.id.name);
		// Input is capped at 24 characters for every field type.
		nameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(24) });
		// Nick name and real name only appear as a hint, so the box starts empty; sign is put in
		// as real text, so it can be saved unchanged.
		if (nickName != null) {
			nameEdit.setHint(nickName);
			((TextView) findViewById(R.id.title)).setText("更改昵称");
		} else if (realName != null) {
			nameEdit.setHint(realName);
			((TextView) findViewById(R.id.title)).setText("更改真实名字");
		} else if (sign != null) {
			nameEdit.setText(sign);
			((TextView) findViewById(R.id.title)).setText("更改签名");
		} else if (verifyState != null) {
			((TextView) findViewById(R.id.title)).setText("更改加好友验证状态");
		} else if (gender != null) {
			((TextView) findViewById(R.id.title)).setText("更改性别");
		}
		findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.btn_right)).setText("保 存");
		((Button) findViewById(R.id.btn_right)).setTextSize(14);
		findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// An empty box sends nothing and shows a toast; for sign this happens only after
				// the prefilled text is cleared.
				if (TextUtils.isEmpty(nameEdit.getText())) {
					Toast.makeText(UserProEditActivity.this, "不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				saveValue(nameEdit.getText().toString());
			}
		});
	}

	/**
	 * Shows a progress dialog, then sends value for the chosen field. On success the dialog
	 * closes, the returned User replaces the local copy and the screen finishes. Failures go to
	 * BaseActivity's getErrorListener.
	 */
	protected void saveValue(final String value) {
		showProgressDialog(R.string.waiting);
		Response.Listener<User> successListener = new Response.Listener<User>() {
			@Override
			public void onResponse(User response) {
				dismissProgressDialog();
				UserDbUtil.updateUser(getActivityContext(), response);
				finish();
			}
		};

		// save2Local has no body; the returned User is stored by successListener instead.
		LocalProcessor<User> localProcessor = new LocalProcessor<User>() {
			@Override
			public void save2Local(Context context, User obj) {
			}
		};

		// The field edited, in the order initViews picks the title; UserParser reads the same names.
		String field = nickName != null ? "nick_name" : realName != null ? "real_name" : sign != null ? "sign"
				: verifyState != null ? "verify_when_follow" : gender != null ? "sex" : "nick_name";
		// With no recognised extra at all, the value is sent as nick_name.
		AccountApi.updateUserInfo(getActivityContext(), field, value, successListener, getErrorListener(), localProcessor);
    } 
}
