/*
 * ORMLite row for one family number of one card under one user. It is Serializable so it can
 * travel in an Intent.
 */
package com.valrivel.lbs.datafactory.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 一张卡的亲情号码。name 是号码的标签（爸爸/妈妈/家中 或 电话1..3 的显示文字），同一卡下按它查找。
 */
@DatabaseTable(tableName = "familynum")
public class FamilyNum implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Column names for query builders; they equal the field names because the fields set no
     * columnName.
     */
    public static final String USER_ID = "userid";
    public static final String CARD_ID = "cardid";
    public static final String NAME = "name";

    /**
     * Generated int key, 0 until the row is inserted.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String userid;
    @DatabaseField
    private String cardid;
    @DatabaseField
    private String name;
    /**
     * A free string; nothing here checks its format or length.
     */
    @DatabaseField
    private String number;

    public FamilyNum() {
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setCardid(String cardid) {
        this.cardid = cardid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
