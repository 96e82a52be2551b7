/*
 * Plain holder for the server's reply to an action, filled through its setters.
 */
package com.ralnodor.hdketang.entity;

/**
 * 通用操作结果：success 为服务器返回的成功标记文本，msg 为提示
 */
public class CommonResponseResult {
    /**
     * success is text, not a boolean, so callers compare its string value rather than test a flag.
     */
    private String success;
    private String msg;

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
