/*
 * Shows one page of the first-run guide, choosing a teacher or parent image by user type.
 * newInstance stores the page index, a settings flag and the user type as arguments, and
 * onCreateView reads them back, picks the picture for pages 0 to 2 and shows the enter button only
 * on page 2. Pressing that button clears the role's first-use flag in preferences, then calls
 * enterApp, which may open the main or sign-in screen and finishes the host activity.
 */
package com.ralnodor.hdketang.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.MainActivity;
import com.ralnodor.hdketang.activity.SignInActivity;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

@SuppressLint("ValidFragment")
public class SplashFragment extends Fragment {

    private int position;

    /**
     * True when the guide was opened from settings, in which case entering only finishes the host
     * activity.
     */
    private boolean isSetting;

    private boolean isTeacher;

    private String userType;

    private ImageView splashView;

    /**
     * Static, so one loader and one set of no-cache options are shared by all instances and reset
     * on each newInstance call.
     */
    private static ImageLoader imageLoader;

    private static DisplayImageOptions displayOptions;

    /**
     * Public and empty so the system can recreate the fragment; callers use newInstance, which
     * stores the values as arguments that survive recreation.
     */
    public SplashFragment() {


    }


    public static SplashFragment newInstance(int pos, boolean isSetting, String userType) {
        SplashFragment splashFragment = new SplashFragment();
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        args.putBoolean("isSetting", isSetting);
        args.putString("userType", userType);
        splashFragment.setArguments(args);

        imageLoader = ImageLoader.getInstance();
        displayOptions = DisplayOptions.noCacheOptions();

        return splashFragment;
    }

    private Activity activity;

    /**
     * Calls equals on the configured role, so a null userType gives false and onCreateView treats
     * the user as a parent.
     */
    private boolean isTeacherUser() {
        if (AppConfig.getInstance().getDefaultRole().equals(userType)) {
            return true;
        } else {
            return false;
        }


    }

    /**
     * Same comparison as isTeacherUser, against the parent role value.
     */
    private boolean isParentUser() {
        if (AppConfig.getInstance().getParentRole().equals(userType)) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fra_splash, null);

        splashView = (ImageView) view.findViewById(R.id.iv_splach);

        ImageButton btnEnterNow = (ImageButton) view.findViewById(R.id.btn_enter_now);


        // Values come from the arguments, so a recreated instance shows the same page for the same
        // role.
        Bundle args = getArguments();
        position = args.getInt("pos");
        isSetting = args.getBoolean("isSetting");
        userType = args.getString("userType");
        isTeacher = isTeacherUser();

        btnEnterNow.setBackgroundResource(R.drawable.selector_enter_now);

        String uri = null;

        //设置图片
        switch (position) {
            // No case matches a position outside 0 to 2, so no background is set and the button
            // keeps its layout visibility.
            case 0:
                if (isTeacher) {
                    uri = "drawable://" + R.drawable.splash_teacher_1;
                    splashView.setBackgroundResource(R.drawable.splash_teacher_1);
                } else {
                    uri = "drawable://" + R.drawable.splash_parent_1;
                    splashView.setBackgroundResource(R.drawable.splash_parent_1);
                }
                btnEnterNow.setVisibility(View.GONE);
                break;

            case 1:

                if (isTeacher) {
                    uri = "drawable://" + R.drawable.splash_teacher_2;
                    splashView.setBackgroundResource(R.drawable.splash_teacher_2);
                } else {
                    uri = "drawable://" + R.drawable.splash_parent_2;
                    splashView.setBackgroundResource(R.drawable.splash_parent_2);
                }
                btnEnterNow.setVisibility(View.GONE);
                break;

            case 2:

                if (isTeacher) {
                    uri = "drawable://" + R.drawable.splash_teacher_3;
                    splashView.setBackgroundResource(R.drawable.splash_teacher_3);
                } else {
                    uri = "drawable://" + R.drawable.splash_parent_3;
                    splashView.setBackgroundResource(R.drawable.splash_parent_3);
                }
                // Only the last page, index 2, shows the enter button; pages 0 and 1 hide it.
                btnEnterNow.setVisibility(View.VISIBLE);
                break;

        }

        btnEnterNow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isTeacher) {
                    // Each role has its own first-use key, so a teacher finishing the guide leaves
                    // the parent guide pending.
                    PrefUtil.putBoolean(activity, "is_frist_teacher_use", false);
                } else {
                    PrefUtil.putBoolean(activity, "is_frist_parent_use", false);
                }
                enterApp();


            }
        });


        Logger.logInfo("SplashFragment 初始化");
        return view;
    }

    private void enterApp() {
        // From settings only this activity is finished; otherwise a stored current user leads to
        // MainActivity, and no user leads to SignInActivity.
        if (!isSetting) {
            if (UserDbUtil.getCurrentUser(activity) != null) {
                activity.startActivity(new Intent(activity, MainActivity.class));
            } else {
                activity.startActivity(new Intent(activity, SignInActivity.class));
            }
        }
        activity.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != splashView) {
            // Resource 0 removes the background, dropping the view's reference to the splash
            // drawable.
            splashView.setBackgroundResource(0);
        }

    }


}
