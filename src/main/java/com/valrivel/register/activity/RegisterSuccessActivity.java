/*
 * Shows the final registration screen with a result tip that includes the cached mobile, and
 * ignores the back key. The sign-in button orders an education card first for teachers and then
 * signs in; other roles sign in directly. goToSignIn hands SignInActivity the mobile as user name
 * and its last six characters as password, with autologin set. It then clears cached registration
 * data and finishes every activity in the ActivityStack.
 */
package com.valrivel.register.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.SignInActivity;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.util.DialogHelper;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.cache.AccountInfoCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.entity.AcountInfo2;

/**
 * 注册成功画面
 * 
 */
public class RegisterSuccessActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);//添加到栈
        setContentView(R.layout.act_register_success);
        TextView title = (TextView) this.findViewById(R.id.title); // 标题
        title.setText(R.string.registersuccesstitle);
        this.showResultTip();
        
        View btn = findViewById(R.id.lijidenglu);
        btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				checkPurchase();
			}});
    }

    /**
     * 显示请记住账号tip
     */
    protected void showResultTip() {
        AcountInfo2 accountInfo = AccountInfoCache.getInstance().getAccountInfo(this);
        if (accountInfo != null) {
            TextView resultTip = (TextView)findViewById(R.id.showinfo);
            // The teacher and general tips are format strings that take the mobile as their only
            // argument, and the result is parsed as HTML.
            String registeResultTip = this.getResources().getString(R.string.registe_result_tip);
            if(AccountInfoCache.getInstance().getAccountInfo(this).getRole()  == AcountInfo2.RoleDefine.teacher )
            	registeResultTip = this.getResources().getString(R.string.registe_result_tip_for_teacher);
            resultTip.setText(Html.fromHtml(String.format(registeResultTip,accountInfo.getMobile())));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    private void checkPurchase(){
    	AcountInfo2 accountInfo = AccountInfoCache.getInstance().getAccountInfo(getActivityContext());
    	// A missing account or a non-teacher role skips the card order and signs in directly.
    	if(accountInfo != null && accountInfo.getRole() == AcountInfo2.RoleDefine.teacher){
    		Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>() {
                @Override
                public void onResponse(CodeMessage codeMsg) {
                    DialogHelper.getInstance().dismissProgress();
                    // Any non-null reply leads to sign-in, whether or not it reports success. A
                    // null reply only closes the progress dialog.
                    if(codeMsg!=null) {
                    	goToSignIn();
                    }
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                	try {
						// On a network error the message is shown and the user stays here, so
						// tapping the button again retries the order.
						DialogHelper.getInstance().dismissProgress();
						String errorMessage = new ErrorMessageHelper().getErrorMessage(getActivityContext(), error);
						showMessage(errorMessage);
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            };
            DialogHelper.getInstance().showProgress(this, getResources().getString(R.string.registerjiaoyukadinggou)); 
    		RegisterApi.orderEduCard(this, listener, errorListener);
    	}else {
    		goToSignIn();
    	}
    }
    
    @Override
	public void onClick(View arg0) {
    }

    /**
     * 禁用返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed; other keys keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * 去登陆
     */
	private void goToSignIn() {
		AcountInfo2 accountInfo = AccountInfoCache.getInstance().getAccountInfo(this);
		Intent intent = new Intent(this, SignInActivity.class);
		intent.putExtra("autologin", "1");
        String password = "";
        // Example: mobile "13800138000" gives user name "13800138000" and password "138000". A
        // null or shorter-than-six mobile throws inside the try, and the password stays "".
        String userName = accountInfo != null ? accountInfo.getMobile() : null;

        try {
            password = userName.substring(userName.length() - 6, userName.length());
        } catch (Exception e) {
            e.printStackTrace();
        }

		intent.putExtra("user_name", userName);
		intent.putExtra("user_password", password);
		
		//注册结束，转到登录页
        ActivityStack.getInstance().clearRegisterData(this);
        ActivityStack.getInstance().finishAll();
        // Started after finishAll has closed the registration screens, so the sign-in screen is
        // left on top.
        startActivity(intent);
        finish();
	}
}
