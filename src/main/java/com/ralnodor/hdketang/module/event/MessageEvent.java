package com.ralnodor.hdketang.module.event;

import android.os.Bundle;

/**
 * EventBus 事件：一次后台操作（如登录第三方网页前的鉴权）的结果。
 * 成功时携带打开页面用的参数 Bundle（页面按 data / params / url 读取，三者是同一个 Bundle）；
 * 失败时 success 为 false，message 为提示文字。
 */
public class MessageEvent {
    public boolean success;
    public String message;
    /** 携带了要打开的页面参数时为 true */
    public boolean openPage;
    public Bundle data;
    public Bundle params;
    public Bundle url;

    public MessageEvent() {
    }

    public MessageEvent(Bundle bundle) {
        this.data = bundle;
        this.params = bundle;
        this.url = bundle;
        this.openPage = bundle != null;
    }
}
