/*
 * ORMLite row for one stored setting result or push message.
 */
package com.valrivel.lbs.datafactory.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 一条设置结果/推送消息：当前用户、卡号、消息文字与服务端时间。消息提醒与推送历史页面按新到旧分页读取。
 */
@DatabaseTable(tableName = "setting_result")
public class SettingResultTable {
    /**
     * cardId is camel-case here, unlike the lower-case cardid of the other card tables, so queries
     * must use this class's own constant.
     */
    public static final String USER_ID = "userId";
    public static final String CARD_ID = "cardId";

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * userId and cardId have setters only; rows are filtered by them in queries rather than read
     * back.
     */
    @DatabaseField
    private String userId;
    @DatabaseField
    private String cardId;
    @DatabaseField
    private String msg;
    /**
     * A plain string column, stored as received.
     */
    @DatabaseField
    private String time;

    public SettingResultTable() {
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
