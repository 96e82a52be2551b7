/*
 * Runs a role switch as a second login, showing a waiting dialog until the user lands on the next
 * screen. onCreate loads the current local user, then reads the Friend passed in the "swith_role"
 * extra and logs in with that account's name and password. The login call takes three callbacks:
 * localUserSaver stores the returned user, loginSuccessListener resets SSO auth and student
 * status, and errorListener sends the user to SignInActivity. After a successful login the code
 * goes straight to MainActivity when group-friend rows exist; otherwise updateChatRecords first
 * syncs the contact groups, then opens NavigateActivity or MainActivity depending on whether this
 * is the role's first use. The fields switchFriend, switchPassword, localUser, currentUser and
 * progressDialog carry state between these callbacks.
 */
package com.ralnodor.hdketang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.activity.base.ActivityRegistry;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.api.account.AccountApi;
import com.ralnodor.hdketang.b.user.UserApi;
import com.ralnodor.hdketang.account.AccountManager;
import com.ralnodor.hdketang.database.AppDatabase;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.utils.GsonUtil;

import java.util.List;

/** 角色切换时调用该类，负责二次登陆和切换等待进度的显示 */
public class RoleSwitchActivity extends Activity {

  /**
   * Assigned only in loginSuccessListener; the contact-sync callbacks read and update it
   * afterwards.
   */
  protected User currentUser;
  private Context appContext;
  private ProgressDialog progressDialog;
  /**
   * Copied from the switched-to Friend's pwd; localUserSaver writes it onto the logged-in user
   * before saving it and before updating the stored relation list.
   */
  private String switchPassword;
  /**
   * Loaded in onCreate before the login starts; localUserSaver copies its domain onto the newly
   * logged-in user, so it must be set before readSwitchRoleExtra runs.
   */
  private User localUser;

  /**
   * Declared as a raw Listener, so onResponse receives an Object and casts it to User before
   * handing it to onLoginSuccess.
   */
  protected Response.Listener<User> loginSuccessListener = new Response.Listener() {

    public void onLoginSuccess(User user) {
      dismissProgress();

      // 切换角色，清除本地缓存
      clearLocalCache();

      // 重置角色学生数据
      clearRoleData();

      currentUser = user;
      // True when t_groupFriend already has at least one row; the contact sync is then skipped and
      // the user goes directly to the main screen.
      boolean b = hasFriendRecords();
      if (b) {
        // 跳转到主界面
        navigateTo(MainActivity.class);
        // Closes the waiting screen so Back does not return to it.
        finish();
      } else {
        // With no group-friend rows, the contact list is fetched first, and updateChatRecords'
        // callbacks choose the next screen.
        updateChatRecords();
      }
    }

    @Override
    public void onResponse(Object response) {
      onLoginSuccess((User) response);
    }
  };

  /**
   * Despite its name, this only resets SSO authentication through AccountManager; nothing else is
   * cleared here.
   */
  private void clearLocalCache() {
    // SSO鉴权失效
    AccountManager accountManager = new AccountManager(getActivityContext());
    accountManager.resetSsoAuth();
  }

  private void saveLoginName(String name) {
    PrefUtil.putString(RoleSwitchActivity.this, "login_name", name);
  }

  /** 角色切换后，清空角色学生数据 */
  private void clearRoleData() {
    // Resets the student status held for the previous role, so the new role does not see the old
    // role's student data.
    AccountManager accountManager = new AccountManager(getActivityContext());
    accountManager.refreshStudentStatus();
  }

  /**
   * 通讯录同步成功的监听
   */
  protected Response.Listener<Void> syncSuccessListener = new Response.Listener() {

    // Writes the profile returned by fetchUserProfile into the local user table.
    private LocalProcessor<User> userSaver = new LocalProcessor<User>() {

      @Override
      public void save2Local(Context context, User user) {
        UserDbUtil.updateUser(context, user);
      }
    };

    /**
     * 同步联系人名单的监听事件
     */
    public void onSyncSuccess(Void response) {
      dismissProgress();
      // 更新成功
      // 将用户setFlag_of_updating置为false
      currentUser.setFlag_of_updating("false");
      UserDbUtil.updateUser(RoleSwitchActivity.this, currentUser);
      //获取登录用户详细信息
      UserApi.fetchUserProfile(getActivityContext(), null, null, this.userSaver);

      // A role that has not been used before opens NavigateActivity with the role type; otherwise
      // MainActivity opens. Either way, this activity finishes afterwards.
      if (currentUser != null && isFirstUseForRole(currentUser.getType())) {
        Bundle bundle = new Bundle();
        bundle.putString("type", currentUser.getType());
        navigateTo(NavigateActivity.class, bundle);
      } else {
        // 跳转到主界面
        navigateTo(MainActivity.class);
      }
      finish();
    }

    @Override
    public void onResponse(Object response) {
      onSyncSuccess((Void) response);
    }
  };

  /**
   * Passed to loginWithCredentials as the LocalProcessor that persists the user returned by a
   * successful login.
   */
  protected LocalProcessor<User> localUserSaver = new LocalProcessor<User>() {

    // Reads the JSON list of relation accounts stored for this mobile and register name, finds the
    // entry with this user's id, gives it the new password and moves it to the end, then saves the
    // list back under "relation_account_info" plus the mobile. For example, [A, B, C] with B as
    // the current account is saved as [A, C, B].
    private void syncRelations(User user) {
      String relations = ActivityHelper
          .getRelationAccounts(getActivityContext(), user.getMobile(), user.getRegisterName());
      System.out.println("changeRole: relations loaded");

      if (!TextUtils.isEmpty(relations)) {
        TypeToken<List<Friend>> typeToken = new TypeToken<List<Friend>>() {
        };
        List<Friend> relationList = null;
        try {
          relationList = GsonUtil.fromJson(relations, typeToken);
        } catch (DataParseError dataParseError) {
          dataParseError.printStackTrace();
        } finally {
          // Because this is a finally block, it also runs after a parse failure; relationList is
          // then null and the else branch runs. A list with only one entry also takes the else
          // branch and is not rewritten.
          if (relationList != null && relationList.size() > 1) {
            for (int i = 0; i < relationList.size(); i++) {
              Friend f = relationList.get(i);
              if (isSameAccount(user, f)) {
                f.setPwd(user.getPassword());
                // The entry is removed and added again so it ends up last, and the method returns
                // at once so the loop does not keep iterating over the changed list.
                relationList.remove(f);
                relationList.add(f);  // 当前账户移到末尾
                System.out.println("changeRole: save relation ok!");
                PrefUtil.putString(getActivityContext(), "relation_account_info" + user.getMobile(),
                    GsonUtil.toJson(relationList));
                return;
              }
            }
          } else {
            System.out.println("changeRole: get friends error!");
          }
        }
      }
    }

    @Override
    public void save2Local(Context context, User user) {
      // The password is set first because syncRelations copies user.getPassword() into the
      // matching relation entry.
      user.setPassword(switchPassword);
      syncRelations(user);
      Logger.logInfo((Object) ("登录用户名:" + user.getRegisterName() + "当前进程:" + android.os.Process.myPid()));
      user.setDomain(localUser.getDomain());
      UserDbUtil.saveUser(getActivityContext(), user);
    }
  };

  private boolean isSameAccount(User u, Friend f) {
    // Accounts match by userId; a null user never matches.
    return u != null && f.getUserId().equals(u.getUserId());
  }

  /**
   * A failed login shows the error as a toast, then opens SignInActivity with the message and the
   * switched-to account name so that account can be signed in manually.
   */
  protected Response.ErrorListener errorListener = new Response.ErrorListener() {

    @Override
    public void onErrorResponse(VolleyError error) {
      dismissProgress();
      ErrorMessageHelper errorMessageHelper = new ErrorMessageHelper();
      String errorMessage = errorMessageHelper.getErrorMessage(getActivityContext(), error);
      showToast(errorMessage);
      Bundle bundle = new Bundle();
      bundle.putString("error_msg", errorMessage);
      // switchFriend is non-null here, because readSwitchRoleExtra only starts the login when it
      // is set.
      bundle.putString("user_name", switchFriend.getRegisterName());
      navigateTo(SignInActivity.class, bundle);
      finish();
    }
  };

  private Friend switchFriend;
  /**
   * 读取切换角色参数并登录
   */
  private void readSwitchRoleExtra() {

    // Without the "swith_role" extra, no dialog appears and no login starts, so the activity stays
    // on the waiting layout.
    if (getIntent().getExtras() != null) {
      Bundle bundle = getIntent().getExtras();
      if (bundle != null) {
        switchFriend = (Friend) bundle.getSerializable("swith_role");
        if (switchFriend != null) {
          switchPassword = switchFriend.getPwd();
          showWaitingDialog(R.string.waiting);
          login(switchFriend.getRegisterName(), switchFriend.getPwd());
        }
      }
    }
  }

  /**
   * This method is used to show the process dialog by Resource
   *
   * @return - the progress dialog that should be dismissed later();
   */
  protected ProgressDialog showProgressDialog(int title, int message) {
    String titleString = getResources().getString(title);
    String messageString = getResources().getString(message);
    return showProgressDialog(titleString, messageString,
        null /*OnCancelListener*/);
  }

  protected ProgressDialog showProgressDialog(int title, String message) {
    String titleString = getResources().getString(title);
    return showProgressDialog(titleString, message,
        null /*OnCancelListener*/);
  }

  /**
   * This method is used to show the process dialog
   *
   * @param title          - the dialog title.
   * @param message        - the dialog message.
   * @param cancelListener - the cancel dialog listener
   * @return - the progress dialog that should be dismissed later();
   */
  protected ProgressDialog showProgressDialog(String title, String message,
      DialogInterface.OnCancelListener cancelListener) {

    // Opens an indeterminate dialog that Back can cancel but a touch outside cannot. It is kept in
    // progressDialog so that dismissProgress can close it, and each call replaces the previous
    // reference.
    progressDialog = ProgressDialog.show(RoleSwitchActivity.this, title,
        message, true, true);
    progressDialog.setOnCancelListener(cancelListener);
    progressDialog.setCancelable(true);
    progressDialog.setCanceledOnTouchOutside(false);
    return progressDialog;
  }

  /**
   * Shows a waiting message, then fetches the groups for the user's type; on success
   * syncSuccessListener takes over, and the inline listener handles failure.
   */
  protected void updateChatRecords() {
    showMessageDialog("正在更新通讯录,请稍后...");
    UserApi.fetchGroupsByUserType(getActivityContext(), syncSuccessListener,
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {

            dismissProgress();
            //如果是连接错误
            String errorString = "无数据或服务不可达";
            if (error instanceof NetworkError || error instanceof NoConnectionError) {
              //错误描述
              ErrorMessageHelper errorMessageHelper = new ErrorMessageHelper();
              errorString = errorMessageHelper.getErrorMessage(getActivityContext(), error);
            }
            showToast(errorString);

            // 跳转到第一次使用时的导航界面
            currentUser.setFlag_of_updating("true");
            UserDbUtil.updateUser(RoleSwitchActivity.this, currentUser);

            if (currentUser != null && isFirstUseForRole(currentUser.getType())) {
              Bundle bundle = new Bundle();
              bundle.putString("type", currentUser.getType());
              navigateTo(NavigateActivity.class, bundle);
            } else {
              // 跳转到主界面
              navigateTo(MainActivity.class);
            }
            finish();
          }
        });
  }

  /**
   * 当前用户角色是否第一次登录
   */
  private boolean isFirstUseForRole(String userRole) {
    boolean isFirst;

    // The role that matches AppConfig's default role reads the teacher flag; every other role
    // reads the parent flag. Both default to true, so a flag that was never written counts as
    // first use.
    if (AppConfig.getInstance().getDefaultRole().equals(userRole)) {
      // 老师第一次登录
      isFirst = PrefUtil
          .getBoolean(getActivityContext(), "is_frist_teacher_use",
              true);
    } else {
      // 家长登录
      isFirst = PrefUtil
          .getBoolean(getActivityContext(), "is_frist_parent_use",
              true);
    }

    return isFirst;
  }

  protected void showToast(int resId) {
    showToast(getActivityContext().getString(resId), Toast.LENGTH_SHORT);
  }

  protected void navigateTo(Class<?> type) {
    navigateTo(type, null /*args*/);
  }

  protected void navigateTo(Class<?> type, Bundle args) {
    Intent i = new Intent(RoleSwitchActivity.this, type);
    if (args != null) {
      i.putExtras(args);
    }
    startActivity(i);
  }

  protected void showToast(String msgText) {
    showToast(msgText, Toast.LENGTH_SHORT);
  }

  protected void showToast(String msgText, int duration) {
    Toast.makeText(getActivityContext(), msgText, duration).show();
  }

  protected void navigateToAction(String action, Bundle args) {
    Intent i = new Intent(action);
    if (args != null) {
      i.putExtras(args);
    }
    startActivity(i);
  }

  /**
   * 用户登录接口
   *
   * @param userName 用户名
   * @param password 登录密码
   */

  protected void login(final String userName, final String password) {
    AccountApi.loginWithCredentials(getActivityContext(), userName, password,
        loginSuccessListener, errorListener, localUserSaver);
  }

  protected ProgressDialog showWaitingDialog(int message) {
    return showProgressDialog(null, getResources().getString(message), null);
  }

  protected ProgressDialog showWaitingDialog(String title, String message) {
    return showProgressDialog(title, message, null);
  }

  /**
   * Queries a single row from t_groupFriend; any exception counts as "no records", which leads to
   * a contact sync.
   */
  protected boolean hasFriendRecords() {
    boolean hasFriends = false;
    try {
      String sql = "select * from t_groupFriend limit 1";
      hasFriends = AppDatabase.getInstance(this).hasRows(sql);
    } catch (Exception e) {

    }
    return hasFriends;
  }

  protected boolean hasExtra(String key) {
    if (getIntent() != null) {
      return getIntent().hasExtra(key);
    }
    return false;
  }

  protected final Context getActivityContext() {
    return RoleSwitchActivity.this;
  }

  protected void launchAction(String action) {
    navigateToAction(action, (Bundle) null);
  }

  protected ProgressDialog showMessageDialog(String message) {
    return showProgressDialog(null, message, null);
  }

  /**
   * Does nothing if no dialog was created or it is already hidden, so every callback can call it
   * unconditionally.
   */
  protected void dismissProgress() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.role_switch_waiting_layout);
    appContext = RoleSwitchActivity.this;
    // The user stored before the switch; it must be read before readSwitchRoleExtra starts the
    // login that replaces it.
    localUser = UserDbUtil.getCurrentUser(appContext);
    // Registers this activity with ActivityRegistry before the login begins.
    ActivityRegistry.getInstance().register(this);
    readSwitchRoleExtra();
  }
}
