package com.ralnodor.hdketang.mvp.base;

import com.android.volley.VolleyError;

/**
 * MVP 视图层基础接口：Presenter 在主线程调用
 */
public interface BaseView {

    void showLoading();

    void hideLoading();

    /**
     * A failed request or load; BasePresenter.getErrorMessage turns other failures into one.
     */
    void showError(VolleyError error);
}
