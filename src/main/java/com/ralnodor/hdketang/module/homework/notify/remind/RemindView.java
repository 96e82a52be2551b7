/*
 * Callbacks that RemindPresenter makes on the main thread: pages of contacts, the onSending and
 * onSendFinished pair around each reminder, success, and errors from both loading and sending.
 */
package com.ralnodor.hdketang.module.homework.notify.remind;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.entity.CommonType;

import java.util.List;

/**
 * 催办页面（未读通知 / 未交作业的人）
 */
public interface RemindView {

    /** 一页未读的人；空表示没有更多 */
    void onContactsLoaded(List<CommonType> contacts);

    void onSending();

    void onSendFinished();

    void onUrgeSuccess();

    /** 发送提醒或载入名单失败 */
    void onSendError(VolleyError error);
}
