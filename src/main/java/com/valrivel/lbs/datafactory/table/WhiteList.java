/*
 * ORMLite row for one white-list number of one card under one user.
 */
package com.valrivel.lbs.datafactory.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 一张卡的白名单（亲友）号码，按插入顺序排列。列表整体经 Intent 传给编辑页面。
 */
@DatabaseTable(tableName = WhiteList.TABLE_NAME)
public class WhiteList implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The annotation uses this same constant, so the mapped table name and TABLE_NAME cannot drift
     * apart.
     */
    public static final String TABLE_NAME = "whitelist";
    public static final String USER_ID = "userId";
    public static final String CARD_ID = "cardid";

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String userId;
    @DatabaseField
    private String cardid;
    /**
     * Only number has a getter; userId and cardid are written and then matched only through
     * queries.
     */
    @DatabaseField
    private String number;

    public WhiteList() {
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCardid(String cardid) {
        this.cardid = cardid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
