/*
 * Displays a web page in a PBWebView, with the URL and title taken from the "url" and "title"
 * intent extras. The base class takes the layout from getLayoutId, finds the view through
 * findWebView and hands it to setWebView, which keeps a reference here for loadPage. onCreate
 * reads the extras first because both the toolbar title and the page load depend on them.
 */
package com.ralnodor.hdketang.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseWebActivity;
import com.valrivel.common.widget.webview.PBWebView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CommonWebActivity extends BaseWebActivity  {

    private Context context;
    private String url;
    private String title;

    /**
     * With no extras, url and title stay null, which gives the default title and no page load.
     */
    private void readIntentExtras(){
        if(getIntent().getExtras() != null){
            url = getIntent().getExtras().getString("url");
            title = getIntent().getExtras().getString("title");
        }
    }

    private void loadPage(){
        // A missing web view or an empty URL leaves the page blank instead of loading anything.
        if(webView != null && !TextUtils.isEmpty(url)){
            webView.loadUrl(url);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initToolbar(){
        ImageButton leftButton = (ImageButton) findViewById(R.id.image_btn_left);
        if (leftButton != null) {
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // A null or empty title falls back to the generic web title. A real title is capped at 10
        // ems so that a long title does not crowd the bar.
        if(title == null || title.length() == 0){
            ((TextView)findViewById(R.id.title)).setText(R.string.webview_common_title);

        }else {
            ((TextView)findViewById(R.id.title)).setMaxEms(10);
            ((TextView)findViewById(R.id.title)).setText(title);
        }
    }

    protected PBWebView webView;

    @Override
    protected int getLayoutId() {
        return R.layout.act_common_web;
    }

    @Override
    protected void setWebView(PBWebView webView) {
        super.setWebView(webView);
        this.webView = webView;
    }

    @Override
    protected PBWebView findWebView() {
       return (PBWebView) findViewById(R.id.webview_layout);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        readIntentExtras();
        initToolbar();
        loadPage();
    }
}
