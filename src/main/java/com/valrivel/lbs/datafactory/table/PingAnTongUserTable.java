/*
 * ORMLite row for one card of the logged-in user, and also the object passed between screens as
 * the student extra. GDLbsActivity reads the card id and user id for the location request, the
 * student mobile for dialing, the card name for the title, and stuCode to choose the default card.
 */
package com.valrivel.lbs.datafactory.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 本地保存的卡片用户（平安通）：当前登录用户下的一张卡，卡号、卡名（学生姓名）、卡类型、学号与学生手机号。
 * 卡类型 1 为读联卡，2 为北斗卡，5 为手表（PeiQi）。经 Intent 以 "student" 传给各设置页面。
 */
@DatabaseTable(tableName = "pingantong_user")
public class PingAnTongUserTable implements Serializable {
    /**
     * Pinned so that a student extra serialized into an Intent reads back after compatible edits
     * to the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * USER_ID is camel-case while CARD_ID is lower-case, matching the fields' own spelling;
     * queries must use these constants to reach the right columns.
     */
    public static final String USER_ID = "userId";
    public static final String CARD_ID = "cardid";

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String userId;
    @DatabaseField
    private String cardid;
    @DatabaseField
    private String cardname;
    /**
     * cardtype is 0 on a new row until it is set, which matches none of the listed card types.
     */
    @DatabaseField
    private int cardtype;
    @DatabaseField
    private String stuCode;
    /**
     * The number used for dialing and passed to the phone provider; it is stored as given.
     */
    @DatabaseField
    private String stumobile;

    public PingAnTongUserTable() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCardid() {
        return cardid;
    }

    public void setCardid(String cardid) {
        this.cardid = cardid;
    }

    public String getCardname() {
        return cardname;
    }

    public void setCardname(String cardname) {
        this.cardname = cardname;
    }

    public int getCardtype() {
        return cardtype;
    }

    public void setCardtype(int cardtype) {
        this.cardtype = cardtype;
    }

    public String getStuCode() {
        return stuCode;
    }

    public void setStuCode(String stuCode) {
        this.stuCode = stuCode;
    }

    public String getStumobile() {
        return stumobile;
    }

    public void setStumobile(String stumobile) {
        this.stumobile = stumobile;
    }
}
