/*
 * Serializable holder for a student card's number, type and bound phone, all kept as strings.
 */
package com.ralnodor.hdketang.entity;

import java.io.Serializable;

/**
 * 学生卡信息：卡号、卡类型与绑定的手机号（以 JSON 缓存在 UserCache）
 */
public class StudentCardInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Kept as a String, so a number such as 0012 keeps its leading zeros.
     */
    private String card_no;
    private String card_type;
    private String mobile;

    public String getCard_no() {
        return card_no;
    }

    public void setCard_no(String card_no) {
        this.card_no = card_no;
    }

    public String getCard_type() {
        return card_type;
    }

    public void setCard_type(String card_type) {
        this.card_type = card_type;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
