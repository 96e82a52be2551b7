/*
 * Screen callbacks for sending homework: showSending and hideProgress bracket each send, and
 * showWaiting and onLoadingFinished bracket other loads.
 */
package com.ralnodor.hdketang.core.mvp.homework.send;

import com.android.volley.VolleyError;

/**
 * 发送作业页面
 */
public interface HomeworkSendView {

    /** 开始发送（上传附件并提交） */
    void showSending();

    /** 发送结束，关闭进度框 */
    void hideProgress();

    void onSendSuccess();

    void onSendFailed(VolleyError error);

    /** 载入中（模板、课程等） */
    void showWaiting();

    void onLoadingFinished();
}
