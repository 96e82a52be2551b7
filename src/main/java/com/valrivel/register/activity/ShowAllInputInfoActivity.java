/*
 * Shows a read-only summary of the registration data cached by earlier steps, then acts on the
 * right button. onCreate builds the summary from the account, region, school, SN, domain and
 * subject caches, and switches the title and button text on the account's isNewReg value. The
 * click handler reads isNewReg again. A value of 0 leads to purchaseAndSignIn, where teachers
 * first order an education card and then sign in, and other roles sign in directly. Any other
 * value leads to submitRegistration, which posts a teacher or student registration and opens
 * RegisterSuccessActivity. Both sign-in paths clear the cached registration data, finish the
 * screens tracked by ActivityStack and start SignInActivity with auto-login.
 */
package com.valrivel.register.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.SignInActivity;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.DialogHelper;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.register.adapter.InfoListAdapter;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.cache.AccountInfoCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.BusinessTypeCache;
import com.valrivel.register.cache.DomainCache;
import com.valrivel.register.cache.RegionCache;
import com.valrivel.register.cache.SchoolCache;
import com.valrivel.register.cache.SnCache;
import com.valrivel.register.cache.SubjectCache;
import com.valrivel.register.entity.AcountInfo2;
import com.valrivel.register.entity.Area;
import com.valrivel.register.entity.City;
import com.valrivel.register.entity.GradeInfo;
import com.valrivel.register.entity.SNInfo;
import com.valrivel.register.entity.School;
import com.valrivel.register.entity.StuStage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 显示全部输入信息
 * 新注册则提交注册，否则激活并登录
 */
public class ShowAllInputInfoActivity extends BaseActivity implements RightButtonBinder {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen on the shared ActivityStack, whose finishAll is called by both
        // sign-in paths below.
        ActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.act_register_showallinputinfo);
        ((TextView) findViewById(R.id.title)).setText(R.string.registercheckallinputinfotitletip);
        initTitleBar();
        bindRightButton();
        showInfoList();

        // The default text fits a new registration; the else branch below replaces it for the
        // activation case.
        Button btnRight = (Button) findViewById(R.id.btn_right);
        btnRight.setText(getString(R.string.confirm_register));
        btnRight.setVisibility(View.VISIBLE);

        // Only a value that parses to 1 counts as a new registration here; any other parsed value
        // shows the activation title, the Complete label and the tip view.
        if (StringUtil.parseInt(AccountInfoCache.getInstance().getAccountInfo(this).getIsNewReg()) == 1){
            findViewById(R.id.showTip).setVisibility(View.GONE);
        }else {
            ((TextView) findViewById(R.id.title)).setText(R.string.registerchenggonjihuotip);
            btnRight.setText(getString(R.string.complete));
            findViewById(R.id.showTip).setVisibility(View.VISIBLE);
        }
    }

    private void showInfoList() {
        // Each lookup reads a choice cached by an earlier step; a null city, area or school simply
        // drops its row from the list.
        City city = new RegionCache().getCity(this);

        Area area = new RegionCache().getArea(this);

        School school = SchoolCache.getInstance().getSchool(this);

        SchoolCache.getInstance().getGrade(this);

        SchoolCache.getInstance().getClassInfo(this);

        // Each entry is a two-element String array of label and value, handed to InfoListAdapter
        // through setData.
        List info_list = new ArrayList();

        AcountInfo2 accountInfo = AccountInfoCache.getInstance().getAccountInfo(this);

        BusinessTypeCache.getInstance().getBusinessType(this);

        // With no cached account the list stays empty, because every row is added inside this
        // check.
        if (accountInfo != null) {
            // Teachers get only mobile and name rows; other accounts get the student rows, where
            // the optional fields appear only when getNotNullStr yields a non-empty string.
            if (accountInfo.isTeacher(accountInfo.getJiaoyuka())) {
                info_list.add(new String[]{"教师手机号:", accountInfo.getMobile()});
                info_list.add(new String[]{"教师名称:", accountInfo.getRealname()});
            } else {
                // The SN row appears only when an SN has been cached.
                SNInfo snInfo = SnCache.getInstance().getSnInfo(this);
                if (snInfo != null) {
                    info_list.add(new String[]{getString(R.string.registersntip) + ":", snInfo.sn});
                }

                info_list.add(new String[]{"学生手机号:", accountInfo.getDianzixueshengzhengmobile()});
                if (StringUtil.getNotNullStr(accountInfo.getRealname()).length() > 0) {
                    info_list.add(new String[]{"学生名称:", accountInfo.getRealname()});
                }
                if (StringUtil.getNotNullStr(accountInfo.getParentmobile1()).length() > 0) {
                    info_list.add(new String[]{"第一联系人手机号:", accountInfo.getParentmobile1()});
                }
                if (StringUtil.getNotNullStr(accountInfo.getParentmobile2()).length() > 0) {
                    info_list.add(new String[]{"第二联系人手机号:", accountInfo.getParentmobile2()});
                }
                if (StringUtil.getNotNullStr(accountInfo.getParentmobile3()).length() > 0) {
                    info_list.add(new String[]{"第三联系人手机号:", accountInfo.getParentmobile3()});
                }

            }

            // Unlike the rows below, the domain area row is added whenever an account exists,
            // whatever value getAreaName returns.
            info_list.add(new String[]{"区域:", DomainCache.getInstance().getAreaName(this)});

            if (city != null) {
                info_list.add(new String[]{"市:", city.areaname});
            }
            if (area != null) {
                info_list.add(new String[]{"区:", area.areaname});
            }
            if (school != null) {
                info_list.add(new String[]{"学校名称:", school.schoolName});
                if (StringUtil.getNotNullStr(school.stage).length() > 0) {
                    // The school stores a stage code, which StuStage.getNameByCode turns into the
                    // displayed name.
                    info_list.add(new String[]{"学段:", StuStage.getNameByCode(school.stage)});
                }
            }

            String subjects_json = SubjectCache.getInstance().getSubjectJson(this);
            // Subjects are cached as a JSON string and formatted into a name list only when that
            // string is non-empty.
            if (StringUtil.getNotNullStr(subjects_json).length() > 0) {
                info_list.add(new String[]{"科目:", SubjectCache.getInstance().formatSubjectNames(subjects_json)});
            }
        }

        // 填充内容
        InfoListAdapter adapter = new InfoListAdapter(this);
        adapter.setData(info_list);

        ListView listView = (ListView) findViewById(R.id.gridViewMember);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View v, int position, long id) {
                if (parent.getItemAtPosition(position) == null) {
                }
            }
        });
    }

    @Override
    public void bindRightButton() {
        Button btnRight = (Button) findViewById(R.id.btn_right);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account is read at click time. A getIsNewReg of 0 means an existing account
                // that only needs activation and sign-in; any other value submits a registration.
                AcountInfo2 accountInfo = AccountInfoCache.getInstance().getAccountInfo(ShowAllInputInfoActivity.this);
                if (accountInfo.getIsNewReg() == 0) {
                    //激活并登录
                    purchaseAndSignIn();
                } else {
                    //提交注册
                    submitRegistration();
                }
            }
        });
    }

    /**
     * Shows a progress dialog, then posts the registration; both listeners dismiss that dialog
     * before handling the outcome.
     */
    private void submitRegistration() {
        DialogHelper.getInstance().showProgress(this, getString(R.string.registersubmitregistertip));

        // The class chosen in an earlier step is read from preferences under regist_class; only
        // the student branch uses its schoolId, gradeCode and classCode.
        GradeInfo.ClassInfo classInfo = (GradeInfo.ClassInfo) PrefUtil.readObject(getContext(), "regist_class");

        // 成功返回注册成功
        Response.Listener<String> listener_sucess = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    DialogHelper.getInstance().dismissProgress();

                    // The body is parsed as JSON. A teacher_account or student_account key
                    // supplies the new username, which is saved back to the cache before
                    // RegisterSuccessActivity opens. A null response only dismisses the dialog.
                    if (response != null) {
                        JSONObject jsonObject = new JSONObject(response);
                        AcountInfo2 accountInfo2 = AccountInfoCache.getInstance().getAccountInfo(ShowAllInputInfoActivity.this);

                        if (jsonObject.has("teacher_account")) { //老师账号
                            accountInfo2.setUsername(jsonObject.getString("teacher_account"));
                            AccountInfoCache.getInstance().saveAccountInfo(ShowAllInputInfoActivity.this, accountInfo2);
                        } else if (jsonObject.has("student_account")) { //学生账号
                            accountInfo2.setUsername(jsonObject.getString("student_account"));
                            AccountInfoCache.getInstance().saveAccountInfo(ShowAllInputInfoActivity.this, accountInfo2);
                        } else { //注册失败
                            // With neither account key the request failed. For example,
                            // {"error":{"message":"x"}} shows "x", because the error value is
                            // re-parsed as its own JSON object. Without an error key, the generic
                            // unknown-error text is shown. The return skips the success screen.
                            String errMsg = getResources().getString(R.string.unknow_error);
                            if (jsonObject.has("error")) {
                                JSONObject err = new JSONObject(jsonObject.getString("error"));
                                errMsg = err.getString("message");
                            }
                            showMessage(errMsg);
                            return;
                        }

                        startActivity(new Intent(ShowAllInputInfoActivity.this, RegisterSuccessActivity.class));
                    }
                } catch (Exception e) {
                    // Any parse failure, including an error object with no message field, ends in
                    // the generic unknown-error text.
                    e.printStackTrace();
                    showMessage(getResources().getString(R.string.unknow_error));
                }
            }
        };

        // 报错
        Response.ErrorListener listener_error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                try {
                    DialogHelper.getInstance().dismissProgress();

                    ErrorMessageHelper errorMesHelper = new ErrorMessageHelper();

                    // ErrorMessageHelper turns the Volley error into the text shown to the user.
                    String errMessage = errorMesHelper.getErrorMessage(getContext(), volleyError);

                    showMessage(errMessage);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        AcountInfo2 acountInfo = AccountInfoCache.getInstance().getAccountInfo(this);
        // The role picks the endpoint. The teacher call sends only the listeners; the student call
        // also sends the cached SN, the stored class ids and the account.
        if (acountInfo.getRole().intValue() == AcountInfo2.RoleDefine.teacher) { //当注册身份为老师
            RegisterApi.submitTeacherRegistration(this,  listener_sucess, listener_error);
        } else {
            RegisterApi.submitElectronicCardRegistration(this, SnCache.getInstance().getSnInfo(this), classInfo.schoolId, classInfo.gradeCode, classInfo.classCode, AccountInfoCache.getInstance().getAccountInfo(this),  listener_sucess, listener_error);
        }
    }

    private void purchaseAndSignIn() {
        // Teachers order an education card and sign in only after that succeeds; every other case
        // goes straight to signInWithAccount.
        final AcountInfo2 accountInfo=AccountInfoCache.getInstance().getAccountInfo(this);
        if (accountInfo != null && accountInfo.getRole().intValue() == AcountInfo2.RoleDefine.teacher) { //当注册身份为老师
            // 成功返回注册成功
            Response.Listener<CodeMessage> listener_sucess = new Response.Listener<CodeMessage>() {
                @Override
                public void onResponse(CodeMessage response) {
                    DialogHelper.getInstance().dismissProgress();

                    // A null CodeMessage dismisses the dialog and leaves the user on this screen;
                    // the fields of a non-null response are not inspected.
                    if (response != null) {
                        Intent intent = new Intent(ShowAllInputInfoActivity.this, SignInActivity.class);
                        intent.putExtra("autologin", "1");

                        String loginPsw = "";
                        String mobile = accountInfo.getMobile();
                        try {
                            // The password is the last six characters of the mobile: 13800138000
                            // has length 11, so substring(5, 11) gives 138000. A null or shorter
                            // mobile throws, the exception is caught, and the password stays
                            // empty.
                            loginPsw=mobile.substring(mobile.length()-6,mobile.length());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        intent.putExtra("user_name", mobile);
                        intent.putExtra("user_password", loginPsw);

                        //清空注册数据
                        ActivityStack.getInstance().clearRegisterData(ShowAllInputInfoActivity.this);
                        ActivityStack.getInstance().finishAll();

                        startActivity(intent);
                        finish();
                    }
                }
            };

            // 报错
            Response.ErrorListener listener_error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    try {
                        DialogHelper.getInstance().dismissProgress();
                        ErrorMessageHelper errorMesHelper = new ErrorMessageHelper();

                        String errMessage = errorMesHelper.getErrorMessage(getContext(), volleyError);

                        showMessage(errMessage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // The progress dialog opens just before the order request, and both listeners above
            // dismiss it.
            DialogHelper.getInstance().showProgress(this,getResources().getString(R.string.registerjiaoyukadinggou));
            RegisterApi.orderEduCard(this, listener_sucess, listener_error);
        } else {
            signInWithAccount();
        }
    }

    /**
     * Performs the same hand-off as the teacher success path, without ordering: the mobile becomes
     * the user name and its last six characters become the password.
     */
    private void signInWithAccount() {
        AcountInfo2 accountInfo = AccountInfoCache.getInstance().getAccountInfo(getContext());

        Intent intent = new Intent(getContext(), SignInActivity.class);
        intent.putExtra("autologin", "1");
        String loginPsw = "";
        String mobile = accountInfo.getMobile();
        try {
            // For a mobile shorter than six characters, or a null one, the exception is caught and
            // the password is left empty.
            loginPsw=mobile.substring(mobile.length()-6,mobile.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("user_name", mobile);
        intent.putExtra("user_password", loginPsw);

        //清空注册数据
        ActivityStack.getInstance().clearRegisterData(getContext());
        ActivityStack.getInstance().finishAll();

        startActivity(intent);
        finish();
    }
}
