/*
 * Receives empty-state and status-refresh callbacks from the status presenter.
 */
package com.ralnodor.hdketang.history.status;

import com.ralnodor.hdketang.mvp.base.BaseView;

public interface HWStatusView extends BaseView {

    void showEmptyView(boolean empty);

    void onUpdateSucceeded();
}
