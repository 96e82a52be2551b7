/*
 * Screen callbacks the presenter uses after removing types, loading pages, or updating items.
 */
package com.ralnodor.hdketang.homework.content.mvp;

import com.ralnodor.hdketang.mvp.base.BaseView;

public interface HwContentView extends BaseView {
	
	void notifyDataChanged();
	
	void showEmptyView(boolean isVisible);

	void onUpdateSucceeded();
}
