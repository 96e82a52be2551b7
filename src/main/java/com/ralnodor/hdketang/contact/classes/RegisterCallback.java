/*
 * Page callbacks for the class-change requests, with chained defaults so a page may implement
 * either name. onSuccess falls through to onDataChanged. onErrorMessage wraps its text in a
 * VolleyError and passes through onError to onVolleyError.
 */
package com.ralnodor.hdketang.contact.classes;

import com.android.volley.VolleyError;

/**
 * 设置/修改所在班级的页面（注册时选班级 SelectClassActivity、老师的班级列表 ClassListModifyActivity）。
 * ClassPresenter 调用左列的方法，它们默认转给页面实现的同义回调。
 */
public interface RegisterCallback {

    void showLoading();

    void hideLoading();

    /** 提交成功 */
    default void onSuccess(Object result) {
        onDataChanged(result);
    }

    default void onDataChanged(Object result) {
    }

    /** 服务器拒绝，带说明 */
    default void onErrorMessage(String message) {
        onError(new VolleyError(message));
    }

    /** 请求失败 */
    default void onError(VolleyError error) {
        onVolleyError(error);
    }

    default void onVolleyError(VolleyError error) {
    }
}
