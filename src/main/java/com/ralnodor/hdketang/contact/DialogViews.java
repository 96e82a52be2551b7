/*
 * Plain holder that keeps a dialog together with its title, content and confirm text views; every
 * field starts null and is filled only through its setter.
 */
package com.ralnodor.hdketang.contact;

import android.app.Dialog;
import android.widget.TextView;

public class DialogViews {
	private TextView titleView;
	private TextView contentView;
	private TextView confirmView;
	private Dialog dialog;

	public TextView getTitleView() {
		return titleView;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	public void setTitleView(TextView titleView) {
		this.titleView = titleView;
	}

	public TextView getContentView() {
		return contentView;
	}

	public void setContentView(TextView contentView) {
		this.contentView = contentView;
	}

	public TextView getConfirmView() {
		return confirmView;
	}

	public void setConfirmView(TextView confirmView) {
		this.confirmView = confirmView;
	}

	public Dialog getDialog() {
		return dialog;
	}
}
