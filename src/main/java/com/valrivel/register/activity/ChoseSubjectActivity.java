/*
 * Lets the user pick teaching subjects from CourseSubjects.getSubjectMap() and then submits the
 * registration. Each tap toggles the subject name in SubjectCache, but a new subject is refused
 * once three or more are stored. The Complete button requires at least one cached subject with a
 * non-empty name, then calls submitRegister. submitRegister picks the teacher or the
 * electronic-card endpoint by the cached role. On success it stores the returned account name and
 * opens RegisterSuccessActivity; otherwise it shows a toast.
 */
package com.valrivel.register.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.entity.CommonType;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.util.CourseSubjects;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.util.PrefUtil;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.register.adapter.SubjectAdapter;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.cache.AccountInfoCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.SnCache;
import com.valrivel.register.cache.SubjectCache;
import com.valrivel.register.entity.AcountInfo2;
import com.valrivel.register.entity.GradeInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChoseSubjectActivity extends BaseActivity implements
		RightButtonBinder {

	protected CommonType selectedSubject;
	private TextView titleView;
	private SubjectAdapter subjectAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.act_register_chosesubject);
		((TextView) findViewById(R.id.title))
				.setText(R.string.registerchosesubjecttip);
		initViews();
	}

	/**
	 * Expects the cached value to be a JSON array of objects with a "name" field and returns true
	 * at the first non-empty name. For example, [{"name":""},{"name":"Math"}] gives true. An empty
	 * string, malformed JSON or a missing name throws inside the try and yields false.
	 */
	private boolean hasSubjects(String selectedSubjects) {
		try {
			JSONArray subjectArray = new JSONArray(selectedSubjects);
			for (int i = 0; i < subjectArray.length(); i++) {
				if (((JSONObject) subjectArray.get(i)).getString("name").length() > 0) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void initViews() {
		initTitleBar();
		bindRightButton();
		titleView = (TextView) findViewById(R.id.title);
		GridView gridView = (GridView) findViewById(R.id.gridViewMember);
		subjectAdapter = new SubjectAdapter(this);
		subjectAdapter.setData(CourseSubjects.getSubjectMap());
		gridView.setAdapter(subjectAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					selectedSubject = (CommonType) subjectAdapter
							.getItem(position + 1);
					if (selectedSubject != null) {
						// 新选的课程在已选课程超过两门时不再加入
						String subjectJson = SubjectCache.getInstance()
								.getSubjectJson(ChoseSubjectActivity.this);
						try {
							// The limit only applies to subjects not yet cached. With three or
							// more entries stored (array length above 2), a new subject is refused
							// with a toast, while tapping an already selected one still reaches
							// toggleSubject. If parsing fails, the error is printed and the toggle
							// goes ahead.
							if (!SubjectCache
									.getInstance()
									.containsSubject(ChoseSubjectActivity.this,
											selectedSubject.getName())) {
								if (subjectJson.length() > 0
										&& new JSONArray(subjectJson).length() > 2) {
									Toast.makeText(ChoseSubjectActivity.this,
											R.string.registerchosesubjectmaxnumtip,
											Toast.LENGTH_LONG).show();
									return;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						SubjectCache.getInstance().toggleSubject(
								ChoseSubjectActivity.this,
								selectedSubject.getName());
						subjectAdapter.setCheckedPosition(position);
						subjectAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void bindRightButton() {
		Button rightButton = (Button) findViewById(R.id.btn_right);
		rightButton.setText(getString(R.string.complete));
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String selectedSubjects = StringUtil
						.getNotNullStr(SubjectCache.getInstance()
								.getSubjectJson(ChoseSubjectActivity.this));
				if (hasSubjects(selectedSubjects)) {
					submitRegister();
				} else {
					ChoseSubjectActivity.this.showToast(getString(R.string.registerchosesubjectisnulltip));
				}
			}
		});
	}

	private void submitRegister() {
		DialogHelper.getInstance().showProgress(this, getString(R.string.registersubmitregistertip));

		// The class chosen earlier is read from preferences under "regist_class"; only the student
		// branch at the end uses its schoolId, gradeCode and classCode.
		final GradeInfo.ClassInfo class1 = (GradeInfo.ClassInfo) PrefUtil
				.readObject(getContext(), "regist_class");

		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String json) {
				try {
					// The progress dialog is dismissed first so it closes even when parsing below
					// throws.
					DialogHelper.getInstance().dismissProgress();
					if (json != null) {
						JSONObject responseJson = new JSONObject(json);
						AcountInfo2 account = AccountInfoCache
								.getInstance().getAccountInfo(getContext());
						// A successful reply carries the new login as teacher_account or
						// student_account. It becomes the cached account's username, and
						// RegisterSuccessActivity opens only in these two cases.
						if (responseJson.has("teacher_account")) {
							account.setUsername(responseJson
									.getString("teacher_account"));
							AccountInfoCache.getInstance()
									.saveAccountInfo(getContext(), account);
							startActivity(new Intent(ChoseSubjectActivity.this
									.getContext(), RegisterSuccessActivity.class));
						} else if (responseJson.has("student_account")) {
							account.setUsername(responseJson
									.getString("student_account"));
							AccountInfoCache.getInstance()
									.saveAccountInfo(getContext(), account);
							startActivity(new Intent(ChoseSubjectActivity.this
									.getContext(), RegisterSuccessActivity.class));
						} else {
							String errorMsg = ChoseSubjectActivity.this.getContext()
									.getResources()
									.getString(R.string.unknow_error);
							// The "error" value is fetched as text and parsed again to read its
							// "message"; without it, the generic unknow_error text is shown.
							if (responseJson.has("error")) {
								JSONObject error = new JSONObject(
										responseJson.getString("error"));
								errorMsg = error.getString("message");
							}
							showToast(errorMsg);
						}
					}
				} catch (Exception e) {
					// Any parse or cache failure while handling the reply falls back to the
					// generic unknow_error toast.
					e.printStackTrace();
					showToast(getString(R.string.unknow_error));
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					DialogHelper.getInstance().dismissProgress();
					String errorMsg = new ErrorMessageHelper()
							.getErrorMessage(ChoseSubjectActivity.this.getContext(), error);
					showToast(errorMsg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		// The cached role picks the endpoint. Teacher registration sends only the context and the
		// listeners, while any other role sends the value from SnCache.getSnInfo, the stored class
		// ids and the account.
		if (AccountInfoCache.getInstance().getAccountInfo(getContext()).getRole() == AcountInfo2.RoleDefine.teacher) {
			RegisterApi.submitTeacherRegistration(ChoseSubjectActivity.this,
					listener, errorListener);
		} else {
			RegisterApi.submitElectronicCardRegistration(this,
					SnCache.getInstance().getSnInfo(this),
					class1.schoolId, class1.gradeCode, class1.classCode,
					AccountInfoCache.getInstance().getAccountInfo(this),
					listener, errorListener);
		}
	}
}
