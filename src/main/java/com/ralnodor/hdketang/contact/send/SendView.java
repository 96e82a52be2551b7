/*
 * View contract for the send pages, built from chains of default methods so a page overrides
 * whichever name it uses. showSending leads to showSendingDialog, and hideProgress leads to
 * hideSendingDialog. onSendSuccess runs through onSendSucceeded to onSendCompleted, and server
 * templates fall back to the cached display. Only showSendError has no default.
 */
package com.ralnodor.hdketang.contact.send;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.entity.TemplateContent;

import java.util.List;

/**
 * 发送页面（请假申请 LeavePublishActivity、日常表现 PerformSendActivity）的视图接口。
 * MessagePresenter 调用左列的方法，它们默认转给页面实现的同义回调。
 */
public interface SendView {

    void showSendError(VolleyError error);

    default void showSending() {
        showSendingDialog();
    }

    default void showSendingDialog() {
    }

    default void hideProgress() {
        hideSendingDialog();
    }

    default void hideSendingDialog() {
    }

    default void onSendSuccess() {
        onSendSucceeded();
    }

    default void onSendSucceeded() {
        onSendCompleted();
    }

    default void onSendCompleted() {
    }

    /** 本地缓存的模板 */
    default void showTemplateList(List<TemplateContent> templates) {
    }

    /** 从服务器更新后的模板 */
    default void showTemplateListAgain(List<TemplateContent> templates) {
        showTemplateList(templates);
    }
}
