/*
 * Shows a prompt that can only be left through its OK button: touching outside is disabled when
 * NetworkUtil.hasHoneycomb() is true, and back is swallowed. OK calls DeviceUtil.reset and then
 * finishes every activity known to ActivityRegistry.
 */
package com.ralnodor.hdketang.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.activity.base.ActivityRegistry;
import com.ralnodor.hdketang.util.NetworkUtil;
import com.ralnodor.hdketang.util.DeviceUtil;

public class PopDialog extends BaseActivity {
    private LinearLayout rootLayout;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_dialog);
        if (NetworkUtil.hasHoneycomb()) {
            setFinishOnTouchOutside(false);
        }
        // The tip view is changed only when a non-empty "tip" extra is present; otherwise the
        // layout's own text stays.
        String tip = "";
        if (getIntent().getExtras() != null) {
            tip = getIntent().getExtras().getString("tip", "");
        }
        if (tip.length() > 0) {
            TextView tipText = (TextView) findViewById(R.id.tip);
            tipText.setText(tip);
        }
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtil.reset(getActivity());
                ActivityRegistry.getInstance().finishAll((Context) getActivity());
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed without calling super, so it neither finishes nor dismisses
                // this screen.
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
