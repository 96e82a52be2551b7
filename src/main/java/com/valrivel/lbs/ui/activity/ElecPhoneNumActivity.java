/*
 * Shows a settings page titled with the electronic-card number string, using the shared title bar.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;

public class ElecPhoneNumActivity extends BaseActivity {

    private Context context;

    private void initViews() {
    	TextView titleView = (TextView) findViewById(R.id.title);
    	titleView.setText(getResources().getString(R.string.params_elecardnum));
        super.setupTitleBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_elecphone_setting);
        context = this;
        
        // The view is created and given text and colour here, but it is never added to the layout.
        TextView t = new TextView(context);
        t.setText("学生证电话号码");
        t.setTextColor(Color.BLACK);
        
        initViews();
    }

}
