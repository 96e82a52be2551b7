/*
 * Sends one of two remote commands for a student's card: find the phone (code 12) or power it off
 * (code 13). Each button click builds a request from the "student" intent extra and the current
 * user's mobile number, then shows a toast with the outcome.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.lbs.http.ErrorHelper;
import com.valrivel.lbs.http.LbsHttpClient;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;

import java.util.Map;

public class DistanceControlActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = DistanceControlActivity.class.getName();

    private PingAnTongUserTable student;
    private Context context;
    /**
     * Command codes sent as the "control" parameter. The response handler compares against the
     * same values to pick its message.
     */
    private int ACTION_SEARCH = 12;
    private int ACTION_LOCATION_OFF = 13;
    private void initViews() {
    	TextView titleView = (TextView) findViewById(R.id.title);
    	titleView.setText(getResources().getString(R.string.params_distancecontrol));
        super.setupTitleBar();
        findViewById(R.id.btn_search).setOnClickListener(this);
        findViewById(R.id.btn_locationOff).setOnClickListener(this);
    }

    /**
     * Builds the request from student, so the "student" extra must be present before any button is
     * pressed. The code is sent as a decimal string, for example 12 becomes "12".
     */
    private void updateToggleStatus(final int control) {
    	Map<String, String> requestparam = new ArrayMap<String, String>();
    	requestparam.put("cardId", student.getCardid());
    	requestparam.put("userId", student.getUserId());
    	requestparam.put("control", "" + control);
    	requestparam.put("mobile", UserDbUtil.getCurrentUser(getActivityContext()).getMobile());
        Log.e(TAG, "updateToggleStatus==requestparam:" + requestparam.get("cardId") + "," + requestparam.get("userId") + "," + requestparam.get("mobile"));
        // Uses the context field set in onCreate to show the server or network error message.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	Toast.makeText(DistanceControlActivity.this.context, ErrorHelper.getErrorMessage(DistanceControlActivity.this.context, error),
                        Toast.LENGTH_LONG).show();
            }
        };
        Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>() {

            // Any non-null response counts as success, and the message follows the code that was
            // sent: code 12 reports the phone as found and code 13 reports it as powered off.
            private void handleResponse(CodeMessage response) {
                if (response != null) {
                    if (control == ACTION_SEARCH) {
                        showToast("已找到手机");
                    } else if(control == ACTION_LOCATION_OFF) {
                    	showToast("手机已关机");
                    }
                }
            }

            @Override
            public void onResponse(CodeMessage response) {
                handleResponse(response);
            }
        };

        LbsHttpClient.getInstance().requestCodeMessage(this, requestparam, listener,
                errorListener);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view are ignored.
        switch(v.getId()){
            case R.id.btn_search:
                updateToggleStatus(ACTION_SEARCH);
                break;
            case R.id.btn_locationOff:
                updateToggleStatus(ACTION_LOCATION_OFF);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_distance_control);
        context = this;
        student = (PingAnTongUserTable) getIntent().getSerializableExtra("student");

        initViews();
    }

}
