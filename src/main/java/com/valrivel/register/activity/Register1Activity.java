/*
 * Runs the first registration step, which collects the education card number, mobile number,
 * password and (for teachers) real name, pre-filled from the cached account info. The cached role
 * picks the layout and the card prefix rule: teacher cards must start with "T" and all other roles
 * with "S". The register button copies the fields into the cached account, saves it and validates
 * it. If validation passes, it asks the server to send a verification code to the mobile number,
 * and a success response opens Register2Activity. A Handler driven by CodeButtonState messages
 * produces a per-second countdown label.
 */
package com.valrivel.register.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.util.Logger;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.cache.AccountInfoCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.SnCache;
import com.valrivel.register.entity.AcountInfo2;

/**
 * 注册第一步——基本信息
 */
public class Register1Activity extends BaseActivity implements View.OnClickListener {

	/**
	 * Loaded once in onCreate and read by the card watcher for the role. The register button
	 * re-reads its own copy from the cache instead of using this field.
	 */
	private AcountInfo2 accountInfo;
	/**
	 * 获取验证码超时时间60秒
	 */
	private final int countdownMillis = 60*1000;
    
    /**
     * Handler 用于获取验证码后的倒计时
     */
    private Handler countdownHandler = new Handler() {
    	private String labelText;
    	@Override
    	public void handleMessage(Message msg) {
    		// msg.obj must be a CodeButtonState. Any other object throws ClassCastException, and a
    		// null obj makes the switch throw NullPointerException.
    		CodeButtonState state=(CodeButtonState) msg.obj;
    		switch (state) {
    		case DEFAULT :
    			//获取验证码
    			labelText=state.getLabel();
    			break;
    		case GETTING:
    			//正在获取验证码
    			labelText=state.getLabel();
    			break;
    		case WATING:
    			//等待发短信过程中，这个过程按钮不能点击
    			labelText=state.getLabel();
    			// The WATING label holds the remaining seconds as text. Trace: label "60" shows
    			// "60秒后重新获取", stores "59" and reposts WATING 1000 ms later, and so on. When the
    			// label reads "0", a DEFAULT message is sent instead, so a full run takes 61
    			// messages.
    			int parseInt=StringUtil.parseInt(labelText);
    			if(parseInt==0){
    				//下一轮获取验证吗
    				Message message=countdownHandler.obtainMessage(0, CodeButtonState.DEFAULT);
    				countdownHandler.sendMessage(message);
    			}else{
    				//下一秒
    				labelText=parseInt+"秒后重新获取";
    				// The label is stored on the enum constant itself, so it is shared by every
    				// user of WATING and keeps its last value after a countdown ends.
    				CodeButtonState.WATING.setLabel(parseInt-1+"");
    				Message message=countdownHandler.obtainMessage(0, CodeButtonState.WATING);
    				countdownHandler.sendMessageDelayed(message, 1000);
    			}
    			break;
    		default :
    			
    		}
    	}
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this screen in the shared ActivityStack, which RegisterSuccessActivity later
		// empties with finishAll when registration ends.
		ActivityStack.getInstance().addActivity(this);//添加到栈
		accountInfo = AccountInfoCache.getInstance().getAccountInfo(
				this);
		// The cache must return a non-null account here, because getRole is called on it before
		// any null check. The chosen layout also decides which views fillFields finds.
		if(accountInfo.getRole()==AcountInfo2.RoleDefine.teacher){
			setContentView(R.layout.act_register1forteacher);
		}else{
			setContentView(R.layout.act_register1forparent);
		}

		TextView title = (TextView) this.findViewById(R.id.title); // 标题
		title.setText(R.string.registeracountinfotitletip);

		// 监听教育卡输入框
		this.jiaoyukaInput = (EditText) this.findViewById(R.id.jiaoyuka);
		// The watcher is attached before fillFields runs. Setting a cached card number therefore
		// fires it at once: a non-blank cached number with the wrong prefix shows the error toast
		// as soon as the screen opens.
		this.jiaoyukaInput.addTextChangedListener(jiaoyukaWatcher);
		// 设置初始值
		fillFields();
		this.initBackButton();// 返回按钮
		bindRegisterButton();// 绑定注册按钮
	}
	
	/**
	 * Assigned in onCreate; both the watcher and validateInput read it, so neither may run before
	 * onCreate.
	 */
	EditText jiaoyukaInput;

	/**
	 * 监听教育卡输入框变化
	 */
	private TextWatcher jiaoyukaWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Reads the whole field text rather than the changed range s. Blank or whitespace-only
			// text skips all checks, so clearing the field shows no toast.
			String notnull = StringUtil.getNotNullStr(Register1Activity.this.jiaoyukaInput
					.getText().toString());
			if (notnull.trim().length() > 0) {
				if (Register1Activity.this.accountInfo.getRole() == AcountInfo2.RoleDefine.teacher) {
					// 教师教育卡号须以T开头，是则设置姓名和手机号的提示语
                    if(Register1Activity.this.jiaoyukaInput.getText().toString().startsWith("T")){
                        ((EditText)Register1Activity.this.findViewById(R.id.name)).setHint(R.string.registerinputnametip);
                        ((EditText)Register1Activity.this.findViewById(R.id.mobile)).setHint(R.string.registerinputmobiletip);
                    }else{
                        Toast.makeText(Register1Activity.this,R.string.regist_intput_teacherjiaoyukaerror_tip,Toast.LENGTH_LONG).show();
                    }
				} else {
                    // Any role other than teacher falls here and needs an "S" prefix. Only the
                    // mobile hint is changed, since the name field is read only for teachers.
                    if(Register1Activity.this.jiaoyukaInput.getText().toString().startsWith("S")){
                        ((EditText)Register1Activity.this.findViewById(R.id.mobile)).setHint(R.string.registerinputmobile2tip);
                    }else{
                        Toast.makeText(Register1Activity.this,R.string.regist_intput_studentjiaoyukaerror_tip,Toast.LENGTH_LONG).show();
                    }
				}
			}

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View arg0) {

	}

	/**
	 * 发送校验码
	 * @param mobile
	 *            手机号
	 */
	private void sendValidCode(String mobile) {
		// A null or empty mobile only shows a tip and sends no request.
		if (TextUtils.isEmpty(mobile)) {
			showTip(R.string.empty_mobile);
		} else {
			Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>() {
				@Override
				public void onResponse(final CodeMessage response) {
					// Dismisses the loading shown just before the request. Only a success response
					// opens step two; any other response shows a failure message.
					dismissLoading();
					if (response.isSuccess()) {
						Logger.logInfo((Object) "发送验证码成功");
						// No extras are passed; Register2Activity reads the mobile from the cached
						// account. This screen is not finished, so going back returns here.
						Intent intent = new Intent(Register1Activity.this, Register2Activity.class);
						startActivity(intent);
					} else {
						showMessage("发送验证码失败");
					}
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					dismissLoading();
					// The Volley error is turned into display text by ErrorMessageHelper; the
					// loading indicator is closed first, as on success.
					String errorMessage = new ErrorMessageHelper().getErrorMessage(getActivityContext(),
							error);
					showMessage(errorMessage);
				}
			};
			// Shown before the request starts; each of the two listeners above dismisses it.
			super.showLoading(R.string.registersendvalidcodetip);
			RegisterApi.sendVerifyCode(getActivityContext(), mobile, listener, errorListener);
		}
	}
	
	/**
	 * 获取验证码按钮的状态
	 */
	private enum CodeButtonState{
		/**
		 * 默认状态 获取验证码
		 */
		DEFAULT(0,"获取验证码",true),
		/**
		 * 正在获取验证码
		 */
		GETTING(1,"正在获取...",false),
		/**
		 * 等待发短信过程中，这个过程按钮不能点击
		 */
		WATING(2,"60",false);
		
		// 定义私有变量
        private int value;
        private String label; //标签名称
        private boolean enabled; //是否可以点击     
        // 构造函数，枚举类型只能为私有
        private CodeButtonState(int value,String label,boolean enabled) {
            this.value = value;
            this.label=label;
            this.enabled =enabled;
        }
		public int getValue() {
			return value;
		}
		public void setValue(int value) {
			this.value = value;
		}
		/**
		 * The only setter the countdown Handler uses. It changes the constant for the whole
		 * process, not a per-screen copy.
		 */
		public void setLabel(String label) {
			this.label = label;
		}
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		public String getLabel() {
			return label;
		}
		public boolean isEnabled() {
			return enabled;
		}
	}
	

	/**
	 * 验证注册第一步画面数据输入是否正确
	 * 
	 * @param accountInfo2
	 *            用户输入的注册信息
	 * @return true验证通过，false验证失败
	 */
	private boolean validateInput(AcountInfo2 accountInfo2) {

		// Checks run in a fixed order, and the first failure shows its toast and returns false:
		// card non-empty, mobile length, teacher name, card non-blank, password, then card prefix.
		String jiaoyuka = StringUtil.getNotNullStr(accountInfo2.getJiaoyuka());
		String passwrod = StringUtil.getNotNullStr(accountInfo2.getPasswrod());

		if (jiaoyuka.length() <= 0) {
			Toast.makeText(this,
					this.getString(R.string.registerinputjiaoyukaisnulltip),
					Toast.LENGTH_LONG).show();
			return false;
		}
		String tempMobile = StringUtil
				.getNotNullStr(accountInfo2.getMobile());
		// Only the trimmed length is checked, not the characters. "13800138000" passes,
		// "1380013800" (10 characters) fails, and "abcdefghijk" also passes.
		if (tempMobile.trim().length() != 11) {
			Toast.makeText(this,
					this.getString(R.string.registerinputmobileiserrortip),
					Toast.LENGTH_LONG).show();
			return false;
		}

		String tempRealName = StringUtil.getNotNullStr(accountInfo2
				.getRealname());

		// Only teachers need a name: it must be non-blank and at most 10 characters after
		// trimming, so an 11-character name is rejected.
		if (accountInfo2.getRole() == AcountInfo2.RoleDefine.teacher) {
			if (tempRealName.trim().equals("")) {
				Toast.makeText(this, this.getString(R.string.registerinputteacherrealnameerrortip),
						Toast.LENGTH_LONG).show();
				return false;
			}else if(tempRealName.trim().length()>10){
				Toast.makeText(this, this.getString(R.string.registerinputrealnametoolentip),
						Toast.LENGTH_LONG).show();
				return false;
			}
		}

		// Catches a card made only of spaces: "  " passes the length check above but trims to ""
		// here.
		if (jiaoyuka.trim().equals("")) {
			Toast.makeText(this, this.getString(R.string.registerinputjiaoyukaisnulltip),
					Toast.LENGTH_LONG).show();
			return false;
		}

		// A blank password shows its toast without returning here; control falls through to the
		// final return false below.
		if (passwrod.trim().equals("")) {
			Toast.makeText(this, this.getString(R.string.passwrodisnulltip),
					Toast.LENGTH_LONG).show();
		} else {
            int role= accountInfo2.getRole();
            if(role==AcountInfo2.RoleDefine.teacher){
                // The prefix is read from the live field rather than from accountInfo2. The button
                // handler copied that same text just before calling, so the two agree.
                if(!jiaoyukaInput.getText().toString().startsWith("T")){
                    Toast.makeText(this,R.string.regist_intput_teacherjiaoyukaerror_tip,Toast.LENGTH_LONG).show();
                    return false;
                }
            }else{
                if(!jiaoyukaInput.getText().toString().startsWith("S")){
                    Toast.makeText(this,R.string.regist_intput_studentjiaoyukaerror_tip,Toast.LENGTH_LONG).show();
                    return false;
                }
            }
			return true;
		}

		return false;
	}

	/**
	 * 把缓存的注册信息填充到页面
	 */
	protected void fillFields() {
		// The whole fill runs inside one try. An exception, for example from a null SnCache entry
		// at the sn line, is printed, and the fields after it stay unfilled.
		try {
			if (accountInfo != null) {
				EditText textMobile = (EditText) findViewById(R.id.mobile); // 手机号码
				// Each view is null-checked because the two role layouts may not contain the same
				// views.
				if (textMobile != null) {
					textMobile.setText(accountInfo.getMobile());
				}
				EditText name = (EditText) findViewById(R.id.name); // 姓名
				if (name != null) {
					name.setText(accountInfo.getRealname());
				}
				TextView sn = (TextView) findViewById(R.id.sn); // sn
				if (sn != null) {
					sn.setText(SnCache.getInstance().getSnInfo(this).getSn());
				}
				EditText jiaoyuka = (EditText) findViewById(R.id.jiaoyuka); // 教育卡号
				if (jiaoyuka != null) {
					jiaoyuka.setText(accountInfo.getJiaoyuka());
				}
				EditText passwrod = (EditText) findViewById(R.id.passwrod); // 登录密码
				if (passwrod != null) {
					passwrod.setText(accountInfo.getPasswrod());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	public void bindRegisterButton() {

		Button registerBtn = (Button) this.findViewById(R.id.register);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Reads a fresh copy of the cached account through the base context; the values
				// below are written into this copy, not into the accountInfo field.
				AcountInfo2 accountInfo2 = AccountInfoCache.getInstance()
						.getAccountInfo(Register1Activity.this.getBaseContext());
				EditText jiaoyuka = (EditText) Register1Activity.this
						.findViewById(R.id.jiaoyuka); // 教育卡号
				accountInfo2.setJiaoyuka(jiaoyuka.getText().toString());

				// The name is copied only for teachers, matching validateInput, which checks the
				// name only for that role.
				if (accountInfo2.getRole() == AcountInfo2.RoleDefine.teacher) {
					EditText name = (EditText) Register1Activity.this
							.findViewById(R.id.name); // 姓名
					accountInfo2.setRealname(name.getText().toString());
				}

				EditText textMobile = (EditText) findViewById(R.id.mobile); // 手机号码
				accountInfo2.setMobile(textMobile.getText().toString());

				// 电子学生证手机号是否与联系电话一致
				if (accountInfo2.getMobile().equals(
						accountInfo2.getDianzixueshengzhengmobile())) {
					Toast.makeText(getActivityContext(),R.string.regist_studentmobileissamewhithparent_tip, Toast.LENGTH_SHORT).show();
				} else {
				EditText passwrod = (EditText) Register1Activity.this
						.findViewById(R.id.passwrod); // 登录密码
				accountInfo2.setPasswrod(passwrod.getText().toString());
				// Saved before validation, so rejected input is still cached and fillFields
				// restores it the next time the screen opens.
				AccountInfoCache.getInstance().saveAccountInfo(
						Register1Activity.this, accountInfo2);

				if (validateInput(accountInfo2)) {
					// Passes the untrimmed mobile field text, which is the same value just stored
					// with setMobile.
					Register1Activity
							.this
							.sendValidCode(((EditText) Register1Activity.this
									.findViewById(R.id.mobile)).getText()
									.toString());
				}
				}
			}
		});
	}

}
