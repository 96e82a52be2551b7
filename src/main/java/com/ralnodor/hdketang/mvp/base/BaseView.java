package com.ralnodor.hdketang.mvp.base;

import com.android.volley.VolleyError;

/**
 * MVP 视图层基础接口：Presenter 在主线程调用
 *
 * Presenters report failures through showError. The screens handle them under two names,
 * onError (activities) and onLoadError (list fragments, the teacher homework page), so showError
 * passes the error on to onError and that to onLoadError; a view overrides the one it handles.
 */
public interface BaseView {

    default void showLoading() {
    }

    default void hideLoading() {
    }

    /**
     * A failed request or load; BasePresenter.getErrorMessage turns other failures into one.
     */
    default void showError(VolleyError error) {
        onError(error);
    }

    default void onError(VolleyError error) {
        onLoadError(error);
    }

    default void onLoadError(VolleyError error) {
    }
}
