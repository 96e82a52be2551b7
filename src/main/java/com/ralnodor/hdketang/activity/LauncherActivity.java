/*
 * Shows a portrait welcome screen and, one second after creation, routes to the next screen and
 * finishes itself. A stored user with a non-empty upload domain goes to NavigateActivity on that
 * role's first use and to MainActivity otherwise; in every other case SignInActivity opens.
 */
package com.ralnodor.hdketang.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.utils.StringUtil;

import java.lang.ref.WeakReference;

/**
 * 启动页
 */
public class LauncherActivity extends BaseActivity {
    private Context mContext;

    private ImageView welcomeView;
    private LaunchHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        Logger.logDebug("context:" + mContext);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.act_launcher);
        welcomeView = (ImageView) findViewById(R.id.iv_welcome);
        initLaunch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending delayed navigation so it cannot start another screen after this one
        // is destroyed, and clears the background to let go of the welcome image.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        if (welcomeView != null)
            welcomeView.setBackgroundResource(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Picks the teacher first-use flag when the type equals the configured default role and the
     * parent flag for any other type; both read as true when never stored.
     */
    private boolean isFirstUse(String type) {
        if (AppConfig.getInstance().getDefaultRole().equals(type))
            return PrefUtil.getBoolean(getContext(), "is_frist_teacher_use", true);
        return PrefUtil.getBoolean(getContext(), "is_frist_parent_use", true);
    }


    private void initLaunch() {
        scheduleNavigation();
    }

    private void scheduleNavigation() {
        // The delayed post goes through this handler so onDestroy can cancel it; the handler holds
        // the activity only through a weak reference.
        handler = new LaunchHandler(this);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                navigateNext();
            }
        }, 1 * 1000);

    }

    private void navigateNext() {
        String uploadDomain = BaseApi.getUploadDomain();
        User user = UserDbUtil.getCurrentUser(LauncherActivity.this);
        Logger.logError("getUploadDomain==" + StringUtil.isEmpty(uploadDomain));
        // Both a stored user and an upload domain are needed to skip sign-in.
        if (user != null && !StringUtil.isEmpty(uploadDomain)) {
            if (isFirstUse(user.getType())) {
                Bundle bundle = new Bundle();
                bundle.putString("type", user.getType());
                openActivity(NavigateActivity.class, bundle);
            } else {
                Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(LauncherActivity.this, SignInActivity.class);
            startActivity(intent);
        }

        // Finishing after every branch keeps the welcome screen out of the back stack.
        finish();
    }

    // [服务器配置]
    private boolean initHostApi() {
        // Loads the saved host setting into the static AppConfig.backupHost and reports whether a
        // non-empty value was found.
        AppConfig.backupHost = PrefUtil.getString(mContext, "host_api");
        return !TextUtils.isEmpty(AppConfig.backupHost);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger.logVerbose("onTrimMemory:level=" + level);
    }

    private static class LaunchHandler extends Handler {
        private WeakReference<Activity> activityRef;

        private LaunchHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }
    }
}
