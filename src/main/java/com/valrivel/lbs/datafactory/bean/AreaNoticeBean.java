/*
 * Read-only holder for one pushed notice; its three string fields mirror the sample JSON keys and
 * have no setters.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 围栏/告警通知，推送通道 "notice" 的 value，例如 {"cardId":"...","msg":"...","time":"..."}
 */
public class AreaNoticeBean {
    private String cardId;
    private String msg;
    private String time;

    public String getCardId() {
        return cardId;
    }

    public String getMsg() {
        return msg;
    }

    public String getTime() {
        return time;
    }
}
