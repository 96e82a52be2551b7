/*
 * Mutable holder for one card entry. Unlike the list wrappers, it has a setter for every field, so
 * an instance can be filled field by field from student data before it is stored locally.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 一张卡片（学生证/手表）的信息，/lbs/v1/card/user 的列表项，也由学生信息拼出后存入本地用户表。
 */
public class CardInfoBean {
    private String cardId;
    private String cardName;
    /**
     * cardType is an int that stays 0 until it is set, and 0 is none of the card types 1, 2 or 5
     * listed for the local user table.
     */
    private int cardType;
    private String stuCode;
    private String stuMobile;

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public String getStuCode() {
        return stuCode;
    }

    public void setStuCode(String stuCode) {
        this.stuCode = stuCode;
    }

    public String getStuMobile() {
        return stuMobile;
    }

    public void setStuMobile(String stuMobile) {
        this.stuMobile = stuMobile;
    }
}
