/*
 * PopupWindow that inflates a layout at full width and dims its host activity while it exists. The
 * dim is applied in the constructor, before any show call, and the dismiss listener restores full
 * opacity. The popup's own background is fully transparent.
 */
package com.ralnodor.hdketang.util;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

//背景变暗的PopupWindow
public class DimBackgroundPopup extends PopupWindow{
	private View contentView;

	public DimBackgroundPopup(Activity activity,int layoutRes) {
		super(activity);
		setupContent(layoutRes,activity);
	}

	private void setupContent(int layoutRes, final Activity activity) {
		LayoutInflater inflater= (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
		contentView=inflater.inflate(layoutRes,null);
		setContentView(contentView);

		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setTouchable(true);

		setBackgroundDrawable(new ColorDrawable(0));
		// The activity window goes to 40% alpha here, at construction, not when the popup is
		// shown.
		setWindowAlpha(activity,0.4f);
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				setWindowAlpha(activity,1.0f);
			}
		});
	}

	/**
	 * Sets the activity window's alpha and adds FLAG_DIM_BEHIND; passing 1.0f returns the window
	 * to full opacity.
	 */
	public void setWindowAlpha(Activity activity,float alpha) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = alpha;
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		activity.getWindow().setAttributes(lp);
	}
}
