/*
 * Callbacks SubmitPresenter makes on the main thread: showSubmitting starts a send, and
 * hideLoading comes before every outcome.
 */
package com.ralnodor.hdketang.core.homework.submit.mvp;

import com.android.volley.VolleyError;

/**
 * 提交作业页面
 */
public interface SubmitView {

    void showSubmitting();

    void hideLoading();

    /** 修改已提交的作业成功 */
    void onSubmitSuccess();

    /** 新提交成功，调用方需刷新列表 */
    void onSubmitSuccessAndRefresh();

    void onSubmitError(VolleyError error);
}
