/*
 * ORMLite row for one quiet period of one card under one user, found by user, card and timer
 * columns.
 */
package com.valrivel.lbs.datafactory.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 一张卡的一个勿扰（上课）时段：timerId 0、1 为第一、第二时段，时间为 "HH:mm"，rule 为按周的规则串。
 */
@DatabaseTable(tableName = "mutemode")
public class MuteModeTable {
    /**
     * These constants name the columns a query combines to find one period of one card; they match
     * the field names because no columnName is set.
     */
    public static final String USER_ID = "userid";
    public static final String CARD_ID = "cardid";
    public static final String TIMER_ID = "timerId";

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String userid;
    @DatabaseField
    private String cardid;
    /**
     * timerId has a setter but no getter, so it is only matched through queries on TIMER_ID.
     */
    @DatabaseField
    private int timerId;
    /**
     * Times are kept as text such as 08:00; nothing in this class parses or checks them.
     */
    @DatabaseField
    private String begintime;
    @DatabaseField
    private String endtime;
    @DatabaseField
    private String rule;
    /**
     * enabled is a boolean column and is false on a new row until setEnabled is called.
     */
    @DatabaseField
    private boolean enabled;

    public MuteModeTable() {
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setCardid(String cardid) {
        this.cardid = cardid;
    }

    public void setTimerId(int timerId) {
        this.timerId = timerId;
    }

    public String getBegintime() {
        return begintime;
    }

    public void setBegintime(String begintime) {
        this.begintime = begintime;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
