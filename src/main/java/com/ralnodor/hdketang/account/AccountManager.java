/*
 * Runs the account flows for the current user: getting the SSO token ("ut") from cache or server,
 * loading student and purchase data, and storing the results in UserCache, preferences, the
 * student DAO and LocalUserStore. login() chooses the path. The education type opens its page at
 * once, teachers need only the SSO token, and students need the token and then student info. Every
 * path of login() ends in openWebPage, which posts a successful MessageEvent, or in the shared
 * errorListener, which posts a failed one. The user is read once in the constructor, and every
 * pref key is built from that user's id.
 */
package com.ralnodor.hdketang.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.activity.UXinPublicWebActivity;
import com.ralnodor.hdketang.activity.base.ActivityRegistry;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.api.upload.FileUploadApi;
import com.ralnodor.hdketang.school.SchoolApi;
import com.ralnodor.hdketang.module.event.MessageEvent;
import com.ralnodor.hdketang.contact.ParentAccountProvider;
import com.ralnodor.hdketang.database.StudentInfoDao;
import com.ralnodor.hdketang.entity.SSOAuthInfo;
import com.ralnodor.hdketang.entity.SSOClassInfo;
import com.ralnodor.hdketang.entity.SSOUploadInfo;
import com.ralnodor.hdketang.entity.StudentCardInfo;
import com.ralnodor.hdketang.entity.StudentInfo;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.entity.UserBuyInfo;
import com.ralnodor.hdketang.util.DevLogger;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UrlUtil;
import com.ralnodor.hdketang.util.UserCache;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.utils.GsonUtil;
import com.valrivel.common.utils.LogUtil;
import com.valrivel.lbs.data.local.LocalUserStore;
import com.valrivel.lbs.datafactory.bean.CardInfoBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.ui.activity.AGDLbsActivity;
import com.valrivel.lbs.ui.activity.GDLbsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 账户相关的管理类
 */
public class AccountManager {

    /**
     * Used for prefs, string resources and starting activities; methods that take their own
     * Context use that one for those calls instead.
     */
    private Context context;
    /**
     * Snapshot of the current user taken at construction; it is not refreshed later.
     */
    private User user;
    /**
     * When 0, openWebPage posts the caller's extras; any other value picks the URL from UrlBuilder
     * and decides the title and userJs flag.
     */
    private int loginType = 0;
    /**
     * Set only by the Bundle constructor and posted unchanged by openWebPage while loginType stays
     * 0.
     */
    private Bundle extras = null;
    /**
     * Shared failure path: converts the VolleyError into a readable message and posts it in a
     * MessageEvent with success false, so listeners of login results get errors on the same
     * EventBus channel as successes.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            String errorMsg = new ErrorMessageHelper().getErrorMessage(UxinApplication.getContext(), error);
            MessageEvent eventBus = new MessageEvent();
            eventBus.success = false;
            eventBus.message = errorMsg;
            EventBus.getDefault().post(eventBus);
        }
    };

    /**
     * Leaves loginType at 0 and extras null, so openWebPage from this instance posts a null
     * Bundle.
     */
    public AccountManager(Context context) {
        this.user = UserDbUtil.getCurrentUser(context);
        this.context = context;
    }

    public AccountManager(Context context, int loginType) {
        this.user = UserDbUtil.getCurrentUser(context);
        this.loginType = loginType;
        this.context = context;
    }

    /**
     * loginType stays 0 here, which makes openWebPage forward these extras.
     */
    public AccountManager(Context context, Bundle extras) {
        this.user = UserDbUtil.getCurrentUser(context);
        this.extras = extras;
        this.context = context;
    }

    /**
     * Writes the record to UserCache and to the StudentInfoDao, but getCachedStudentInfo reads
     * back only the UserCache copy.
     */
    private void saveStudentInfo(StudentInfo studentInfo) {
        UserCache.saveStudentInfo(studentInfo);
        StudentInfoDao.getInstance().saveStudentInfo(context, studentInfo);
    }

    /**
     * Stored as JSON under userId + "byinfo"; for user id 42 the key is "42byinfo", the same key
     * getCachedUserBuyInfo reads.
     */
    private void saveUserBuyInfo(UserBuyInfo userBuyInfo) {
        String buyCache = GsonUtil.toJson(userBuyInfo);
        PrefUtil.putString(context, user.getUserId() + "byinfo", buyCache);
    }

    /**
     * The stored value carries the prefix. For sso "abc" and user id 42, "ut_services=abc" is
     * written under "42ut_services".
     */
    private void saveUtServices(String sso) {
        String service = "ut_services=" + sso;
        PrefUtil.putString(context, user.getUserId() + "ut_services", service);
    }

    /**
     * Returns "" when there is no user, otherwise the stored string with its "ut_services="
     * prefix.
     */
    public String getUtServices() {
        return user == null ? "" : PrefUtil.getString(context, user.getUserId() + "ut_services");
    }

    /**
     * Returns false only when the flag is exactly "0" and ut is non-empty; each rejected case
     * writes its reason to the dev log.
     */
    private boolean isSsoAuthInfoInvalid(SSOAuthInfo ssoAuthInfo) {
        if (ssoAuthInfo != null) {
            if (!"0".equals(ssoAuthInfo.getAuthFlg())) {
                DevLogger.writeDevLog("ssoAuthInfo error: authFlg isn't 0");
            } else if (TextUtils.isEmpty(ssoAuthInfo.getUt())) {
                DevLogger.writeDevLog("ssoAuthInfo error: ut is null");
            } else {
                return false;
            }
        } else {
            DevLogger.writeDevLog("ssoAuthInfo error: data is null");
        }
        return true;
    }

    private boolean isSsoUploadInfoInvalid(SSOUploadInfo ssoAuthInfo) {
        if (ssoAuthInfo == null) {
            DevLogger.writeDevLog("ssoAuthInfo error: data is null");
        }
        return true;
    }

    /**
     * Pages for these login types are opened with userJs true in the posted Bundle.
     */
    private boolean needsUserJs() {
        return loginType == 4098
                || loginType == 4101
                || loginType == 1
                || loginType == 4096
                || loginType == 4128;
    }

    /**
     * Type 4114 skips SSO in login() and gets a fixed page title in openWebPage.
     */
    private boolean isEducationType() {
        return 4114 == loginType;
    }

    /**
     * Order is SSO auth, then student info from cache or server, then the page. The page opens
     * only from the student-info callback, so a server reply that fetchStudentInfo rejects opens
     * nothing and is reported through the error listener.
     */
    private void verifyStudentLogin() {
        ensureSsoAuth(new Response.Listener<SSOAuthInfo>() {

            @Override
            public void onResponse(SSOAuthInfo ssoAuthInfo) {
                // A missing token is reported through notifyLoadFailure, so the failure arrives as
                // a failed MessageEvent and not as a callback.
                if (ssoAuthInfo == null || TextUtils.isEmpty(ssoAuthInfo.getUt())) {
                    notifyLoadFailure();
                    return;
                }
                // Only the arrival of student info matters here; the value itself is not read
                // before the page event is posted.
                Response.Listener<StudentInfo> listener = new Response.Listener<StudentInfo>() {
                    @Override
                    public void onResponse(StudentInfo studentInfo) {
                        openWebPage();
                    }
                };
                fetchStudentInfo(listener, errorListener);
            }
        }, errorListener);
    }

    /**
     * Reads only the UserCache copy; a null result makes fetchStudentInfo go to the server.
     */
    private StudentInfo getCachedStudentInfo() {
        return UserCache.loadStudentInfo();
    }

    /**
     * Returns null when nothing is stored, the JSON parses to null, or parsing throws; the
     * exception is printed and not rethrown.
     */
    private UserBuyInfo getCachedUserBuyInfo() {
        try {
            String data = PrefUtil.getString(context, user.getUserId() + "byinfo");
            if (!TextUtils.isEmpty(data)) {
                UserBuyInfo userByInfo = GsonUtil.fromJson(data, UserBuyInfo.class);
                if (userByInfo != null) {
                    return userByInfo;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Teachers need only a non-empty SSO token before the page event is posted.
     */
    private void verifyTeacherLogin() {
        ensureSsoAuth(new Response.Listener<SSOAuthInfo>() {
            @Override
            public void onResponse(SSOAuthInfo response) {
                if (response == null || TextUtils.isEmpty(response.getUt())) {
                    notifyLoadFailure();
                    return;
                }
                openWebPage();
            }
        }, errorListener);
    }

    /**
     * Builds the Bundle read by whoever handles the success event: keys "url", "mType", "userJs"
     * and, for the education type only, "title".
     */
    private void openWebPage() {
        Bundle bundle;
        if (loginType != 0) {
            String url = buildWebUrl();

            bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putInt("mType", loginType);
            if (isEducationType()) {
                bundle.putString("title", "教育部信息化杂志社");
            }
            bundle.putBoolean("userJs", needsUserJs());
        } else {
            bundle = extras;
        }
        // When loginType is 0 and no extras were given, this event carries a null Bundle.
        MessageEvent eventBus = new MessageEvent(bundle);
        eventBus.success = true;
        EventBus.getDefault().post(eventBus);
    }

    private String buildWebUrl() {
        return new UrlBuilder().buildUrl(context, loginType);
    }

    /**
     * Sends the failure through the shared errorListener so it reaches EventBus like any other
     * error.
     */
    private void notifyLoadFailure() {
        errorListener.onErrorResponse(new VolleyError(context.getString(R.string.load_res_faiulre_tip)));
    }

    /**
     * URL code 4117 comes from UrlBuilder; the activity starts from the passed Context, not the
     * field.
     */
    public void openPublicWebActivity(Context context) {
        Intent intent = new Intent(context, UXinPublicWebActivity.class);
        intent.putExtra("url", new UrlBuilder().buildUrl(context, 4117));
        context.startActivity(intent);
    }

    /**
     * 上传文件
     */
    public void uploadFile(final Context context, final Map<String, String> params, final Map<String, File> files, final Response.Listener<String> listener, final Response.ErrorListener errorListener) {

        // With no current user it returns at once and neither listener is called.
        if (user == null) return;
        // No token listener is passed, and the caller's errorListener receives both token-fetch
        // and upload failures.
        uploadFileWithCookieRefresh(context, params, files, listener, errorListener, null, errorListener);
    }

    /**
     * 上传文件
     */
    public void uploadFileWithCookieRefresh(final Context context, final Map<String, String> params, final Map<String, File> files, final Response.Listener<String> listener, final Response.ErrorListener errorListener, final Response.Listener<SSOUploadInfo> uploadInfoListener, final Response.ErrorListener uploadInfoErrorListener) {

        // The cached upload token is reused; a new one is requested only when the cache is empty
        // or its ut is empty.
        SSOUploadInfo ssoUploadInfo = getCachedSsoUploadInfo();
        if (ssoUploadInfo == null || TextUtils.isEmpty(ssoUploadInfo.getUt())) {
            LogUtil.d("未检查到cookie缓存,重新获取cookie信息");
            SchoolApi.getSsoUploadInfo(new Response.Listener<SSOUploadInfo>() {
                @Override
                public void onResponse(SSOUploadInfo response) {
                    // A null token reply is reported to the upload errorListener with the generic
                    // load-failure text.
                    if (response == null) {
                        if (errorListener != null) {
                            errorListener.onErrorResponse(new VolleyError(context.getString(R.string.load_res_faiulre_tip)));
                        }
                        return;
                    }
                    // Saved before uploading so that the next call finds the token in the cache.
                    saveSsoUploadInfo(response);
                    try {
                        // upload_type is "2" when there are no params and "1" otherwise; the value
                        // is set on the token object itself each time.
                        if (params == null) {
                            response.setUpload_type("2");
                        } else {
                            response.setUpload_type("1");
                        }
                        // The user id comes from a fresh database read, not from the user field.
                        FileUploadApi.upload(params, files, response.getUt(), UserDbUtil
                                .getCurrentUser(context).getUserId(), response.getUpload_type(), listener, errorListener);
                    } catch (VolleyError e) {
                        e.printStackTrace();
                        if (errorListener != null) {
                            errorListener.onErrorResponse(e);
                        }
                    }
                }
            }, uploadInfoErrorListener);
        } else {
            try {
                if (params == null) {
                    ssoUploadInfo.setUpload_type("2");
                } else {
                    ssoUploadInfo.setUpload_type("1");
                }

                FileUploadApi.upload(params, files, ssoUploadInfo.getUt(), UserDbUtil
                        .getCurrentUser(context).getUserId(), ssoUploadInfo.getUpload_type(), listener, errorListener);
            } catch (VolleyError e) {
                e.printStackTrace();
                if (errorListener != null) {
                    errorListener.onErrorResponse(e);
                }
            }
        }
    }

    /**
     * 判断是否已购买
     */
    public void checkUserBuy(Response.Listener<UserBuyInfo> listener) {
        // Without a user, or when shouldNotifyBuy is false, nothing is requested and the listener
        // is never called.
        if (user == null) return;
        if (shouldNotifyBuy()) {
            StudentInfo studentInfo = getCachedStudentInfo();
            // With no cached student info the grade code sent is "".
            String gradeCode = "";
            if (studentInfo != null) {
                gradeCode = studentInfo.studyStageCode;
            }
            fetchUserBuyInfo(gradeCode, listener);
        }
    }

    private void fetchUserBuyInfo(String gradeCode, final Response.Listener<UserBuyInfo> listener) {
        Response.Listener<UserBuyInfo> buyListener = new Response.Listener<UserBuyInfo>() {
            @Override
            public void onResponse(UserBuyInfo userBuyInfo) {
                // A null reply or an empty utService posts a failure event and stores nothing, yet
                // the listener below still receives the reply, which may be null.
                if (userBuyInfo == null || TextUtils.isEmpty(userBuyInfo.getUtService())) {
                    notifyLoadFailure();
                } else {
                    saveUtServices(userBuyInfo.getUtService());
                    saveUserBuyInfo(userBuyInfo);
                }
                if (listener != null) {
                    listener.onResponse(userBuyInfo);
                }
            }
        };
        // Network errors go to the shared errorListener, not to the caller, so they surface only
        // as EventBus events.
        SchoolApi.getBuyState(context, user.getRegisterName(), gradeCode, buyListener, errorListener);
    }

    /**
     * 获取学生信息
     */
    public void fetchStudentInfo(Response.Listener<StudentInfo> listener, Response.ErrorListener errorListener) {
        // On a cache hit the listener runs synchronously and no request is made.
        StudentInfo info = getCachedStudentInfo();
        if (info != null) {
            LogUtil.d("检查到学生信息缓存");
            if (listener != null) {
                listener.onResponse(info);
            }
        } else {
            LogUtil.d("未检查到学生信息缓存,重新获取学生信息");
            Response.Listener<StudentInfo> responseListener = new Response.Listener<StudentInfo>() {
                @Override
                public void onResponse(StudentInfo studentInfo) {
                    // A null reply or a result below 1 saves nothing, calls no listener and is
                    // passed to the error listener, if any.
                    if (studentInfo == null || studentInfo.getResult() < 1) {
                        if (errorListener != null) {
                            errorListener.onErrorResponse(new VolleyError(context.getString(R.string.load_res_faiulre_tip)));
                        }
                        return;
                    }
                    // With an empty student number nothing is saved, a failure event is posted,
                    // and the listener is still called.
                    if (!TextUtils.isEmpty(studentInfo.studentNumber)) {
                        saveStudentInfo(studentInfo);
                        // Previous local users are cleared first, so afterwards the store holds
                        // just this student's single card.
                        LocalUserStore.getInstance().clear(context);

                        List<CardInfoBean> cardInfoBeans = new ArrayList<>();
                        CardInfoBean cardInfoBean = new CardInfoBean();
                        cardInfoBean.setCardId(studentInfo.patCard);
                        // cards whose number starts with "380" are type 1, all others type 2
                        int cardType;
                        if (TextUtils.isEmpty(studentInfo.patCard) || !studentInfo.patCard.startsWith("380")) {
                            cardType = 2;
                        } else {
                            cardType = 1;
                        }
                        cardInfoBean.setCardName(studentInfo.realName);
                        cardInfoBean.setCardType(cardType);
                        cardInfoBean.setStuMobile(studentInfo.concatNumber);
                        cardInfoBean.setStuCode(studentInfo.studentNumber);
                        cardInfoBeans.add(cardInfoBean);
                        LocalUserStore.getInstance().saveCards(context, cardInfoBeans);
                    } else {
                        notifyLoadFailure();
                    }
                    if (listener != null) {
                        listener.onResponse(studentInfo);
                    }
                }
            };
            String accountName;
            // Students are looked up by the parent account from ParentAccountProvider, other users
            // by their own register name.
            if (user.isStudent()) {
                accountName = new ParentAccountProvider(context).getParentAccount();
            } else {
                accountName = user.getRegisterName();
            }
            // Network errors go to the caller's errorListener, which may be null.
            SchoolApi.getStudentDetailByParent(context, accountName, responseListener, errorListener);
        }
    }

    public void saveSsoAuthInfo(SSOAuthInfo ssoAuthInfo) {
        UserCache.saveAuthInfo(ssoAuthInfo);
    }

    public void saveSsoUploadInfo(SSOUploadInfo ssoUploadInfo) {
        UserCache.saveUploadInfo(ssoUploadInfo);
    }

    public SSOAuthInfo getCachedSsoAuthInfo() {
        return UserCache.loadAuthInfo();
    }

    public SSOUploadInfo getCachedSsoUploadInfo() {
        return UserCache.loadUploadInfo();
    }

    /**
     * 更新联系电话
     */
    public void updateConcatNumber(String concatNumber) {
        // Writes the new number into up to three stores; each one is skipped when it holds
        // nothing.
        StudentInfo studentInfo = getCachedStudentInfo();
        if (studentInfo != null) {
            studentInfo.concatNumber = concatNumber;
            saveStudentInfo(studentInfo);
        }
        StudentCardInfo cardInfo = UserCache.loadStudentCardInfo();
        if (cardInfo != null) {
            cardInfo.setMobile(concatNumber);
            UserCache.saveStudentCardInfo(cardInfo);
        }
        ArrayList<PingAnTongUserTable> pingAnTongUserTables = LocalUserStore.getInstance().getUsers(context);
        if (pingAnTongUserTables != null && pingAnTongUserTables.size() > 0) {
            // Only the first stored local user is updated.
            PingAnTongUserTable userTable = pingAnTongUserTables.get(0);
            userTable.setStumobile(concatNumber);
            LocalUserStore.getInstance().updateUser(context, userTable);
        }
    }

    /**
     * 保存自动登录
     */
    public void setRememberLogin(boolean isAutoLogin) {
        // Does nothing when there is no current user.
        if (user == null) return;
        UserDbUtil.updateNotifyBuy(context, isAutoLogin);
    }

    /**
     * 刷新学生状态信息
     */
    public void refreshStudentStatus() {
        // Clearing first forces fetchStudentInfo to go to the server. With null listeners the
        // result is only stored, and teachers just lose the cache.
        clearStudentCache();
        if (user != null && !user.isTeacher()) {
            fetchStudentInfo(null, null);
        }
    }

    /**
     * 打开拓展提升界面
     */
    public void openExtensionPage(Context context) {

        Intent intent = new Intent(context, UXinPublicWebActivity.class);
        intent.putExtra("title", "拓展提升");
        intent.putExtra("url", new UrlBuilder().buildUrl(context, 4131));
        context.startActivity(intent);
    }

    /**
     * 获取SSOAuthInfo
     */
    public void ensureSsoAuth(Response.Listener<SSOAuthInfo> listener, Response.ErrorListener errorListener) {
        // A cached token with a non-empty ut is handed back synchronously with no network request.
        SSOAuthInfo ssoAuthInfo = getCachedSsoAuthInfo();
        if (ssoAuthInfo == null || TextUtils.isEmpty(ssoAuthInfo.getUt())) {
            LogUtil.d("未检查到cookie缓存,重新获取cookie信息");
            SchoolApi.getSsoAuthInfo(new Response.Listener<SSOAuthInfo>() {
                @Override
                public void onResponse(SSOAuthInfo response) {
                    // An invalid reply is not cached and the listener is not called;
                    // ActivityRegistry.onAuthFailed handles it.
                    if (!isSsoAuthInfoInvalid(response)) {
                        saveSsoAuthInfo(response);
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    } else {
                        ActivityRegistry.getInstance().onAuthFailed(context);
                    }
                }
            }, errorListener);
        } else {
            LogUtil.d("检查到cookie缓存");
            if (listener != null) {
                listener.onResponse(ssoAuthInfo);
            }
        }
    }

    /**
     * 刷新SSOAuthInfo
     */
    public void refreshSsoAuth(final Response.Listener<SSOAuthInfo> listener, Response.ErrorListener errorListener) {
        // Unlike ensureSsoAuth, the cache is cleared first, so a server request is made on every
        // call.
        clearSsoAuthCache();
        LogUtil.d("未检查到cookie缓存,重新获取cookie信息");
        SchoolApi.getSsoAuthInfo(new Response.Listener<SSOAuthInfo>() {
            @Override
            public void onResponse(SSOAuthInfo response) {
                if (!isSsoAuthInfoInvalid(response)) {
                    saveSsoAuthInfo(response);
                    if (listener != null) {
                        listener.onResponse(response);
                    }
                } else {
                    ActivityRegistry.getInstance().onAuthFailed(context);
                }
            }
        }, errorListener);
    }

    /**
     * 是否需要购买
     */
    public boolean shouldNotifyBuy() {
        // False when there is no user; checkUserBuy uses this to skip the request.
        return user != null && user.needNotifyBuy();
    }

    public void clearSsoAuthCache() {
        UserCache.clearAuthInfo();
    }

    public void clearStudentCache() {
        UserCache.clearStudentInfo();
    }

    /**
     * 重置Cookie
     */
    public void resetSsoAuth() {
        // Clears the token and, if a user exists, fetches a new one with no listeners, so the only
        // effect is a fresh cache entry.
        clearSsoAuthCache();
        if (user != null) {
            ensureSsoAuth(null, null);
        }
    }

    /**
     * 获取所有班级信息
     */
    public void fetchSchoolClasses(Response.Listener<List<SSOClassInfo>> listener, Response.ErrorListener errorListener) {
        // A successful reply is attached to the cached auth info and saved back, then passed on.
        Response.Listener<List<SSOClassInfo>> responseListener = new Response.Listener<List<SSOClassInfo>>() {

            @Override
            public void onResponse(List<SSOClassInfo> ssoClassInfos) {
                // A null list leaves the cache untouched but is still passed to the listener.
                if (ssoClassInfos != null) {
                    SSOAuthInfo ssoAuthInfo = getCachedSsoAuthInfo();
                    if (ssoAuthInfo != null) {
                        ssoAuthInfo.schoolClasses = ssoClassInfos;
                    }
                    saveSsoAuthInfo(ssoAuthInfo);
                }
                if (listener != null) {
                    listener.onResponse(ssoClassInfos);
                }
            }
        };
        SchoolApi.getSchoolClasses(context, responseListener, errorListener);
    }

    public void openLbsPage() {

        // A student whose cached card type is 2 or 5 opens a native map activity directly; any
        // other student, and every teacher, gets the web page after SSO auth.
        if (!user.isTeacher()) {
            int cardType = 0;
            StudentInfo studentInfo = UserCache.loadStudentInfo();
            if (studentInfo != null) {
                // The card type is parsed from its string form; with no cached student info it
                // stays 0 and the web path is taken.
                cardType = Integer.valueOf(studentInfo.cardType);
            }
            if (cardType == 2) {
                Intent intent = new Intent();
                intent.setClass(context, GDLbsActivity.class);
                context.startActivity(intent);
                return;
            } else if (cardType == 5) {
                Intent intent = new Intent();
                intent.setClass(context, AGDLbsActivity.class);
                context.startActivity(intent);
                return;
            }
        }
        ensureSsoAuth(
                new Response.Listener<SSOAuthInfo>() {
                    @Override
                    public void onResponse(SSOAuthInfo response) {
                        Bundle bundle = new Bundle();
                        // UrlUtil code 1 builds the teacher URL and code 4 the student URL.
                        String url = user.isTeacher() ?
                                UrlUtil.buildUrl(context, 1, null) :
                                UrlUtil.buildUrl(context, 4, null);
                        bundle.putString("url", url);
                        bundle.putBoolean("userJs", true);
                        Intent intent = new Intent(context, UXinPublicWebActivity.class);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }
                }, new Response.ErrorListener() {
                    // Errors here close the progress dialog and show a toast directly instead of
                    // posting to EventBus.
                    @Override
                    public void onErrorResponse(VolleyError e1) {
                        DialogHelper.getInstance().dismissProgress();
                        String errorMessage = new ErrorMessageHelper().getErrorMessage(context,
                                e1);
                        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
    }

    /**
     * The education type is checked before the role, so it opens its page even for teachers and
     * without an SSO token.
     */
    public void login() {
        if (isEducationType()) {
            openWebPage();
        } else if (user.isTeacher()) {
            startTeacherLogin();
        } else {
            verifyStudentLogin();
        }
    }

    private void startTeacherLogin() {
        verifyTeacherLogin();
    }
}
