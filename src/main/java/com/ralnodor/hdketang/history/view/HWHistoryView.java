/*
 * Receives loaded history contents and a signal once their status has been refreshed and saved.
 */
package com.ralnodor.hdketang.history.view;

import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.mvp.base.BaseView;

import java.util.List;

public interface HWHistoryView extends BaseView {

    void showContents(List<HWContent> contents);

    void onStatusUpdated();
}
