/*
 * Full record of one parent mobile number for a student: its position, the mobile and a remark,
 * plus an id, a student number and a time that are set separately through setters.
 */
package com.ralnodor.hdketang.entity;

import java.io.Serializable;

/**
 * 家长手机号完整信息
 *
 */
public class FamilyNumAllEntity implements Serializable {
    private String id;
    /**
     * Stored as an int, unlike the string order in FamilyNumEntity. It stays 0 when the
     * no-argument constructor is used.
     */
    private int order;
    private String student_number;
    private String parent_mobile;
    private String remark;
    private String time;

    public FamilyNumAllEntity() {
    }

    /**
     * @param order         第几个手机
     * @param parent_mobile 手机号码
     * @param remark        备注
     */
    public FamilyNumAllEntity(String order, String parent_mobile, String remark) {
        // Integer.valueOf parses a decimal string, so "2" becomes 2. A null or non-numeric value
        // such as "second" throws NumberFormatException, so callers must pass digits.
        this.order = Integer.valueOf(order);
        this.parent_mobile = parent_mobile;
        this.remark = remark;
    }

    public String getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    public String getParent_mobile() {
        return parent_mobile;
    }

    public String getRemark() {
        return remark;
    }

    public String getStudent_number() {
        return student_number;
    }

    public String getTime() {
        return time;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setParent_mobile(String parent_mobile) {
        this.parent_mobile = parent_mobile;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setStudent_number(String student_number) {
        this.student_number = student_number;
    }

    public void setTime(String time) {
        this.time = time;
    }

}
