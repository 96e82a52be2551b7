/*
 * Read-only holder for the student mobile number of one card.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 卡片的学生手机号：{"mobile":"138..."}
 */
public class StudentNumBean {
    private String mobile;

    public String getMobile() {
        return mobile;
    }
}
