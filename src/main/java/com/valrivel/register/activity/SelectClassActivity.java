/*
 * Lets the user pick a grade and then one of its classes at a school, either as a registration
 * step or to change the class from settings. loadClasses fetches every grade of the school with
 * its classes nested inside. gradeListener fills the left list and shows the first grade's classes
 * on the right, and taps keep one grade and one class selected. In registration mode submit only
 * stores the choice in preferences and moves on by account role. In setting mode it sends the
 * choice through ClassPresenter, whose RegisterCallback methods here show progress, report errors
 * or close the screen with a "selected" result.
 */
package com.valrivel.register.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.contact.classes.ClassPresenter;
import com.ralnodor.hdketang.contact.classes.RegisterCallback;
import com.ralnodor.hdketang.entity.SSOAuthInfo;
import com.ralnodor.hdketang.entity.StudentInfo;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserCache;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.register.adapter.ClassListAdapter;
import com.valrivel.register.adapter.GradeListAdapter;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.cache.AccountInfoCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.entity.GradeInfo;

import java.util.Collections;
import java.util.List;

public class SelectClassActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, RegisterCallback {
    private ListView parentList;
    private ListView childList;
    private GradeListAdapter gradeAdapter;
    private ClassListAdapter classAdapter;
    private String schoolId;
    private GradeInfo selectedGrade;
    /**
     * The class last tapped; it counts for submit only while its isChecked flag is still set.
     */
    private GradeInfo.ClassInfo selectedClass;
    /**
     * The same object as the last checked class, kept so its isChecked flag can be cleared on the
     * next class tap or on a switch to another grade.
     */
    private GradeInfo.ClassInfo previousClass;
    /**
     * Loaded only for a logged-in user who is not a teacher; submitRegister needs its
     * studentAccount.
     */
    private StudentInfo studentInfo;
    private User user;
    private ClassPresenter registerPresenter;
    private boolean isFromSetting;

    /**
     * selectedGrade starts as an empty GradeInfo rather than null, so initViews can give it an
     * empty class list and build the class adapter before any grade has loaded.
     */
    public SelectClassActivity() {
        this.selectedGrade = new GradeInfo();
        this.isFromSetting = false;
    }

    /**
     * Returns the caller's own intent with the "selected" extra and result code 0.
     * SelectSchoolActivity.onActivityResult reads that extra and passes it further up.
     */
    private void finishWithResult(final boolean value) {
        final Intent intent = this.getIntent();
        intent.putExtra("selected", value);
        this.setResult(0, intent);
        this.finish();
    }

    private void readIntent() {
        final Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // A missing "school_id" leaves the id empty, and loadClasses then falls back to the
            // school of the cached SSO auth info.
            this.schoolId = extras.getString("school_id", "");
            this.isFromSetting = extras.getBoolean("isFromSetting", false);
        }
    }

    private void loadClasses() {
        // 获取年级和班级信息
        this.showWaiting(R.string.waiting);
        // Kept in a field because submit later chooses between teacher and student submission from
        // it.
        user = UserDbUtil.getCurrentUser(this);
        if (user != null) {
            if (!user.isTeacher()) {
                studentInfo = UserCache.loadStudentInfo();
            }
        }
        if (TextUtils.isEmpty(this.schoolId)) {
            final SSOAuthInfo ssoAuthInfo = UserCache.loadAuthInfo();
            this.schoolId = ssoAuthInfo != null ? ssoAuthInfo.getSchoolId() : "";
        }
        RegisterApi.querySchoolClasses(getContext(), schoolId, gradeListener, getErrorListener());
    }

    private void initViews() {
        final ImageButton img_btn_left = (ImageButton) this.findViewById(R.id.image_btn_left);
        final Button btn_right = (Button) this.findViewById(R.id.btn_right);
        img_btn_left.setVisibility(View.VISIBLE);
        btn_right.setVisibility(View.VISIBLE);
        // The right button reads next in registration mode and save in setting mode, matching what
        // submit does in each.
        if (!isFromSetting) {
            btn_right.setText(R.string.next);
        } else {
            btn_right.setText(R.string.save);
        }
        img_btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        final TextView textView = (TextView) this.findViewById(R.id.title);
        textView.setText(R.string.select_class);
        this.parentList = (ListView) this.findViewById(R.id.lv_parent);
        this.childList = (ListView) this.findViewById(R.id.lv_child);
        this.parentList.setOnItemClickListener(this);
        // An empty list bound before any response gives the child list and selectGrade a real
        // adapter from the start.
        this.selectedGrade.shoolClasses = Collections.emptyList();
        this.classAdapter = new ClassListAdapter(getContext(), this.selectedGrade.shoolClasses);
        this.childList.setAdapter(this.classAdapter);
        this.childList.setOnItemClickListener(this);
        // The presenter reports back to this activity through the RegisterCallback methods below.
        this.registerPresenter = new ClassPresenter(null, this);
    }

    /**
     * Marks the grade and shows its classes without touching selectedClass. It is called only for
     * the first grade right after loading, when nothing is selected yet.
     */
    private void selectGrade(final int position) {
        this.gradeAdapter.setSelectedPosition(position);
        this.gradeAdapter.notifyDataSetInvalidated();
        this.selectedGrade = this.gradeAdapter.getItem(position);
        this.classAdapter.setList(this.selectedGrade.shoolClasses);
    }

    private void submit() {
        // A class counts only if it is both set and still checked. In setting mode a logged-in
        // teacher changes their class through submitSetting. Anyone else goes through
        // submitRegister, including when no user was found, and then fails its student check if
        // studentInfo was never loaded.
        if (this.selectedClass != null && this.selectedClass.isChecked) {
            if (this.isFromSetting) {
                if (this.user != null && this.user.isTeacher()) {
                    this.submitSetting();
                } else {
                    submitRegister();
                }
            } else {
                // 保存选中的年级和班级
                PrefUtil.putObject(this.getContext(), "regist_grade", this.selectedGrade);
                // Registration mode stores grade and class for later steps and then branches on
                // the cached account role. A teacher by jiaoyuka goes to ChoseSubjectActivity;
                // everyone else goes to InputParentMobileActivity.
                PrefUtil.putObject(this.getContext(), "regist_class", this.selectedClass);
                if (AccountInfoCache.getInstance().getAccountInfo(this).isTeacher(AccountInfoCache.getInstance().getAccountInfo(this).getJiaoyuka())) {
                    Intent intent = new Intent(SelectClassActivity.this, ChoseSubjectActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SelectClassActivity.this, InputParentMobileActivity.class);
                    startActivity(intent);
                }
            }
        } else {
            this.showToast("请选择班级");
        }
    }

    /* 提交学生的班级信息 */
    private void submitRegister() {
        // Checks run in order and each failing one shows its own toast, so a missing class plus a
        // missing student account gives two messages. Only when all checks pass is the student
        // account sent with the school id, grade code and class code.
        boolean verifySuccess = true;
        // 验证派班信息
        if (this.selectedClass == null || this.selectedGrade == null) {
            this.showToastRes(R.string.setting_error_noclass);
            verifySuccess = false;
        }
        // The verifySuccess guard keeps this line from reading codes off a null class or grade
        // after the first check failed.
        if (verifySuccess && (TextUtils.isEmpty(this.selectedClass.classCode) || TextUtils.isEmpty(
                this.selectedGrade.gradeCode))) {
            this.showToastRes(R.string.setting_error_noclass);
            verifySuccess = false;
        }
        // 验证学生信息
        if (this.studentInfo == null || TextUtils.isEmpty(this.studentInfo.studentAccount)) {
            this.showToastRes(R.string.errinfo_student);
            verifySuccess = false;
        }
        if (verifySuccess) {
            this.registerPresenter.submitStudentClass(this, this.studentInfo.studentAccount, this.schoolId,
                    this.selectedGrade.gradeCode, this.selectedClass.classCode);
        }
    }

    private void submitSetting() {
        // Uses the same class checks as submitRegister but needs no student. The teacher's choice
        // is sent with a fixed "A" argument and the class id as well as its code.
        boolean verifySuccess = true;
        // 验证派班信息
        if (this.selectedClass == null || this.selectedGrade == null) {
            this.showToastRes(R.string.setting_error_noclass);
            verifySuccess = false;
        }
        if (verifySuccess && (TextUtils.isEmpty(this.selectedClass.classCode) || TextUtils.isEmpty(
                this.selectedGrade.gradeCode))) {
            this.showToastRes(R.string.setting_error_noclass);
            verifySuccess = false;
        }
        if (verifySuccess) {
            this.registerPresenter.submitTeacherClass(this, "A", this.schoolId, this.selectedGrade.gradeCode,
                    this.selectedClass.classCode, this.selectedClass.classId);
        }
    }

    /**
     * Progress is shown while ClassPresenter submits; hideLoading dismisses the same DialogHelper
     * dialog.
     */
    @Override
    public void showLoading() {
        DialogHelper.getInstance().showProgress(this, getString(R.string.setting_load_submit));
    }

    /**
     * A successful submission closes the screen with "selected" true, so SelectSchoolActivity and
     * then SelectCityActivity close in turn.
     */
    @Override
    public void onSuccess(final Object result) {
        this.finishWithResult(true);
    }

    /**
     * Failures only show a toast and leave the screen open so the user can pick again.
     */
    @Override
    public void onErrorMessage(final String error) {
        this.showToast(error);
    }

    /**
     * ErrorMessageHelper turns the VolleyError into displayable text.
     */
    @Override
    public void onError(final VolleyError error) {
        this.showToast(new ErrorMessageHelper().getErrorMessage(this, error));
    }

    @Override
    public void hideLoading() {
        DialogHelper.getInstance().dismissProgress();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.image_btn_left: {
                this.finish();
                break;
            }
            case R.id.btn_right: {
                this.submit();
                break;
            }
        }
    }

    /**
     * readIntent must run before initViews, which labels the button from isFromSetting. initViews
     * must create classAdapter before loadClasses, whose listener calls selectGrade. The city
     * screen's layout is reused for its two lists.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        this.setContentView(R.layout.act_select_city);
        this.readIntent();
        this.initViews();
        this.loadClasses();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        switch (parent.getId()) {
            case R.id.lv_parent: {
                this.gradeAdapter.setSelectedPosition(position);
                this.gradeAdapter.notifyDataSetChanged();
                final GradeInfo grade = (GradeInfo) parent.getItemAtPosition(position);
                // Switching to a different grade drops the checked class, so a class from one
                // grade cannot be submitted with another. Tapping the grade already selected keeps
                // the current class.
                if (grade != this.selectedGrade && this.previousClass != null) {
                    this.previousClass.isChecked = false;
                    this.previousClass = null;
                    this.selectedClass = null;
                }
                this.selectedGrade = grade;
                this.classAdapter.setList(this.selectedGrade.shoolClasses);
                this.childList.setOnItemClickListener(this);
                break;
            }
            case R.id.lv_child: {
                // Single choice among classes: uncheck the previous class, check the tapped one,
                // then redraw.
                if (this.previousClass != null) {
                    this.previousClass.isChecked = false;
                }
                this.selectedClass = (GradeInfo.ClassInfo) parent.getItemAtPosition(position);
                this.selectedClass.isChecked = true;
                this.classAdapter.notifyDataSetChanged();
                this.previousClass = this.selectedClass;
                break;
            }
        }
    }

    /**
     * Only a non-empty response builds the grade list. The first grade is selected so its classes
     * appear immediately.
     */
    private Response.Listener<List<GradeInfo>> gradeListener = new Response.Listener<List<GradeInfo>>() {

        @Override
        public void onResponse(List<GradeInfo> response) {
            SelectClassActivity.this.hideWaiting();
            if (response != null && response.size() > 0) {
                gradeAdapter = new GradeListAdapter(SelectClassActivity.this.getContext(), response, parentList);
                parentList.setAdapter(gradeAdapter);
                selectGrade(0);
            }
        }
    };
}
