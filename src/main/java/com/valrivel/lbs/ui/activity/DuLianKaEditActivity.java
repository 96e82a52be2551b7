/*
 * Edits and saves the contact number bound to the cached student card. onCreate fills the input
 * from UserCache, shows a warning dialog, and fetches the current number from the server. Save
 * validates the input, and a successful replace request updates both LbsPhoneProvider and
 * AccountManager before the activity closes.
 */
package com.valrivel.lbs.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.account.AccountManager;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.constant.StudyModeHelper;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.entity.StudentCardInfo;
import com.ralnodor.hdketang.util.ValidateUtil;
import com.ralnodor.hdketang.util.UserCache;
import com.valrivel.lbs.common.data.LbsPhoneProvider;
import com.valrivel.lbs.http.ErrorHelper;
import com.valrivel.lbs.http.LbsHttpClient;
import com.valrivel.lbs.datafactory.bean.StudentNumBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;

public class DuLianKaEditActivity extends BaseActivity {
    private EditText numberInput;
    private PingAnTongUserTable student;
    private StudentCardInfo cardInfo;

    /**
     * Reads the cached card again at save time. The replace request runs only when the card number
     * is not blank; otherwise the user sees an incomplete-information toast.
     */
    private void bindCard(final String number) {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(DuLianKaEditActivity.this, ErrorHelper.getErrorMessage(DuLianKaEditActivity.this, error),
                        Toast.LENGTH_LONG).show();
            }
        };
        Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>() {
            @Override
            public void onResponse(CodeMessage response) {
                handleBindResponse(response);
            }

            private void handleBindResponse(CodeMessage response) {
                // Only code "1" counts as success. Other codes produce no message and leave the
                // screen open.
                if (response.getCode().equals("1")) {
                    Toast.makeText(DuLianKaEditActivity.this, response.getMessage(), Toast.LENGTH_LONG).show();
                    //需要修改动联卡号缓存
                    
                    LbsPhoneProvider.getInstance().savePhoneNumber(DuLianKaEditActivity.this, number);
                    AccountManager am = new AccountManager(DuLianKaEditActivity.this);
                    am.updateConcatNumber(number);

                    finish();
                }
            }
        };
        StudentCardInfo planeCardInfo = UserCache.loadStudentCardInfo();
        
        String oldPhone = "";
        String oldCardNum = "";
        if (planeCardInfo != null) {
			oldPhone = planeCardInfo.getMobile();
			oldCardNum = planeCardInfo.getCard_no();
		}
        
        if(false == ValidateUtil.isBlank(oldCardNum)){
            LbsHttpClient.getInstance().replaceContactNumber(DuLianKaEditActivity.this, 
            		oldCardNum, oldPhone, number, listener , errorListener);
        }else{
            Toast.makeText(this, "保存信息不完整", Toast.LENGTH_LONG).show();
        }
    }

    //设置用户APP界面信息
    private void initViews() {
    	super.setupTitleBar();
        Intent intent = getIntent();
        if (intent.hasExtra("student")) {
            student = (PingAnTongUserTable) intent.getSerializableExtra("student");
        }
        
        cardInfo = UserCache.loadStudentCardInfo();
        
        // Integer.valueOf throws NumberFormatException when the card type is not a decimal number.
        int cardtype = Integer.valueOf(cardInfo.getCard_type());
        String cardTypeName = StudyModeHelper.getInstance().getCardTypeName(cardtype);
        ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.dulianka_set) + "(" + cardTypeName + ")");
        
        numberInput = (EditText) findViewById(R.id.dulianka);
        numberInput.setText(cardInfo.getMobile());
        findViewById(R.id.btn_setting_right2).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.btn_setting_right2)).setText("保存");
        findViewById(R.id.btn_setting_right2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    String number = numberInput.getText().toString();
                    // Both empty and malformed input show the same hint. Only a number that passes
                    // isMobileNumber reaches bindCard.
                    if (TextUtils.isEmpty(number)) {
                        Toast.makeText(DuLianKaEditActivity.this, R.string.check_number_tip, Toast.LENGTH_SHORT).show();
                    } else if (ValidateUtil.isMobileNumber(number)) {
                        bindCard(number);
                    } else {
                        Toast.makeText(DuLianKaEditActivity.this, R.string.check_number_tip, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sets the card id on the shared client before the request, since getStudentNum is given no
     * parameters of its own.
     */
    private void fetchStudentNumber() {
        Response.Listener<StudentNumBean> listener = new Response.Listener<StudentNumBean>() {
            private void handleStudentNumResponse(StudentNumBean response) {
            	String StudentNum = response.getMobile();
                LbsPhoneProvider.getInstance().savePhoneNumber(DuLianKaEditActivity.this, StudentNum);
                // Replaces the input only if the user has not edited it. For example, with cache
                // "A" and server "B", the input "A" becomes "B", but a typed "C" stays.
                if (TextUtils.equals(numberInput.getText().toString(), cardInfo.getMobile())) {
                    numberInput.setText(StudentNum);
                }
            }
            
			@Override
			public void onResponse(StudentNumBean response) {
				handleStudentNumResponse(response);
			}
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(DuLianKaEditActivity.this, ErrorHelper.getErrorMessage(DuLianKaEditActivity.this, error),
                        Toast.LENGTH_LONG).show();
            }
        };
        LbsHttpClient.getInstance().setCardId(cardInfo.getCard_no());
        LbsHttpClient.getInstance().getStudentNum(DuLianKaEditActivity.this, null, listener, errorListener);
    }

    /**
     * One button just closes the dialog, and the other closes it and leaves the screen.
     */
    private void showWarningDialog(){
    	showAlertDialog(getString(R.string.registerwenxintishi), UserCache.getPhoneChangeHint(), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissAlertDialog();
            }
        }, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissAlertDialog();
                finish();
            }
        }, null);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        student = (PingAnTongUserTable) savedInstanceState.getSerializable("stusave");

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("stusave", student);
    }

    /**
     * The dialog and fetch come after initViews, because fetchStudentNumber reads cardInfo and
     * numberInput.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_dulianka_edit);
        initViews();
        showWarningDialog();
        fetchStudentNumber();
    }

}
