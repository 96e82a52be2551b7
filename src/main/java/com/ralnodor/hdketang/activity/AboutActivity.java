/*
 * Builds the about screen in code rather than from a layout: a white vertical column holding the
 * launcher icon, the app name and a grey version line, with versionName supplying the text read
 * from the installed package's info.
 */
package com.ralnodor.hdketang.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;

/**
 * 关于：应用图标、名称和版本号（取自安装包信息）。
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		// Padding values are raw pixels, so the 80-pixel top gap changes physical size with screen
		// density.
		root.setPadding(0, 80, 0, 0);
		root.setBackgroundColor(Color.WHITE);

		ImageView icon = new ImageView(this);
		icon.setImageResource(R.drawable.ic_launcher);
		root.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView name = new TextView(this);
		name.setText(R.string.app_name);
		name.setTextSize(20);
		name.setTextColor(Color.BLACK);
		name.setGravity(Gravity.CENTER);
		name.setPadding(0, 24, 0, 8);
		root.addView(name);

		TextView version = new TextView(this);
		version.setText("版本 " + versionName());
		version.setTextColor(Color.GRAY);
		version.setGravity(Gravity.CENTER);
		root.addView(version);

		setContentView(root);
		setTitle(R.string.app_name);
	}

	/** 安装包的版本名，取不到时为空串 */
	String versionName() {
		try {
			// Flag 0 asks for the basic package info only; versionName can still be null when the
			// package declares none, hence the null check.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			return info.versionName == null ? "" : info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
