/*
 * Callbacks HistoryPresenter uses to drive a message history page; only refreshList has a default,
 * and that default does nothing.
 */
package com.ralnodor.hdketang.contact.history;

import com.android.volley.VolleyError;

/**
 * 按类型的消息历史（测评反馈等）
 */
public interface HistoryView {

    void showLoading();

    void hideLoading();

    /** 一页载入完成；noMore 为 true 表示没有更多了 */
    void onDataLoaded(boolean noMore);

    void showError(VolleyError error);

    default void refreshList() {
    }
}
