/*
 * Read-only holder for a pushed setting result. Nothing here inspects msg, so callers decide
 * whether it is text or a voice address.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 设置结果推送（通道 "setting"/"setting_msg"）：{"cardId":"..","msg":"..","time":".."}。
 * msg 含 ".amr" 时是一条语音的地址。
 */
public class SettingResultBean {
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
