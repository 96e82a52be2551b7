/*
 * Settings screen with a back button and one checkbox that turns personalized SMS on or off for
 * the current user. The checkbox starts from the value stored under the user's id plus
 * "individuation_sms", which defaults to false, and every toggle writes the new value back to
 * PrefUtil right away.
 */
package com.ralnodor.hdketang.activity;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserDbUtil;

/**
 * 短信设置界面
 */
public class SMSSettingActivity extends BaseActivity {

  /**
   * 初始化View
   */
  @TargetApi(14)
  private void setupViews() {
    //添加返回按钮
    ImageButton imageButton = (ImageButton) findViewById(R.id.image_btn_left);
    // The back button is optional in the layout, so it is only wired up when present.
    if (imageButton != null) {
      imageButton.setVisibility(View.VISIBLE);
      imageButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          finish();
        }
      });
    }
    TextView title = (TextView) findViewById(R.id.title);
    title.setText(R.string.sms_setting);

    // 个性化短信开关
    final User user = UserDbUtil.getCurrentUser(this);
    CheckBox individuationSms = (CheckBox) findViewById(R.id.switch_individuation_sms);
    boolean isStartSms = PrefUtil
        .getBoolean(getContext(), user.getUserId() + "individuation_sms", false);
    individuationSms.setChecked(isStartSms);
    individuationSms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PrefUtil.putBoolean(getContext(),
            user.getUserId() + "individuation_sms", isChecked);
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_sms_setting);

    // setupViews must run after setContentView, because it looks up views in this layout.
    setupViews();

  }

}
