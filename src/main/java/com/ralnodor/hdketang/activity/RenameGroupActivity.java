/*
 * Renames a group: it reads the group id and current name from the intent extras, prefills a
 * 20-character field with the whole name selected, and on save sends the trimmed, non-empty name
 * to the server through GroupApi. On a successful response it updates the local group record,
 * returns the id and new name as the activity result and finishes.
 */
package com.ralnodor.hdketang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.database.GroupDao;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.api.group.GroupApi;

/**
 * 重命名群组名字
 *
 */
public class RenameGroupActivity extends BaseActivity {
	private EditText nameEdit;
	private String groupName;
	private String groupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_rename_group);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// Without extras initViews is skipped, so the save button never gets a listener.
		if (getIntent().getExtras() != null) {
			groupId = getIntent().getExtras().getString("group_id");
			groupName = getIntent().getExtras().getString("group_name");
			initViews();
		}
	}

	private void initViews() {
		final ImageButton backBtn = (ImageButton) findViewById(R.id.image_btn_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final TextView title = (TextView) findViewById(R.id.title);
		title.setText("修改组名称");

		nameEdit = (EditText) findViewById(R.id.name_edit_text);
		nameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });// 最多20个字符
		nameEdit.setText(groupName);
		// A missing group_name leaves groupName null; the exception from length() is caught so the
		// screen still opens.
		try {
			if (groupName.length() > 0) {
				nameEdit.setSelection(0, groupName.length());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		findViewById(R.id.btn_save).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whitespace-only input is rejected, and the trimmed text is what gets sent: "
				// Team A " becomes "Team A".
				if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
					nameEdit.setError("名字不能为空");
				} else {
					updateGroupName(nameEdit.getText().toString().trim());
				}
			}
		});
	}

	private void updateGroupName(final String newName) {
		showProgressDialog(R.string.waiting);
		// Request failures go to the base class's shared error listener.
		Response.ErrorListener error = getErrorListener();
		Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>() {
			@Override
			public void onResponse(CodeMessage response) {
				try {
					dismissProgressDialog();
					showToast(response.getMessage());
					// The result intent carries groupId and new_name with result code 0, and the
					// local record is updated before finishing.
					Intent intent = new Intent(RenameGroupActivity.this, GroupProfileChatInfoActivity.class);
					intent.putExtra("groupId", groupId);
					intent.putExtra("new_name", newName);
					new GroupDao().updateGroupName(getContext(), groupId, newName);
					setResult(0, intent);
					finish();
				} catch (Exception ex) {
					dismissProgressDialog();
				}
			}
		};
		// Sent after the progress dialog is shown; the listener above closes it on response.
		GroupApi.renameGroup(getContext(), groupId, newName, listener, error);
	}
}
