/*
 * Small holder for one parent mobile number with its position and remark, all kept as strings.
 */
package com.ralnodor.hdketang.entity;

import java.io.Serializable;

public class FamilyNumEntity implements Serializable {
    private String order;
    private String parent_mobile;
    private String remark;

    public FamilyNumEntity() {
    }

    /**
     * @param order         第几个手机
     * @param parent_mobile 手机号码
     * @param remark        备注
     */
    public FamilyNumEntity(String order, String parent_mobile, String remark) {
        this.order = order;
        this.parent_mobile = parent_mobile;
        this.remark = remark;
    }

    /**
     * The id accessors read and write the order field, so the id here is the phone's position
     * rather than a separate key.
     */
    public String getId() {
        return order;
    }

    /**
     * The mobile accessors map onto the parent_mobile field.
     */
    public String getMobile() {
        return parent_mobile;
    }

    public String getRemark() {
        return remark;
    }

    public void setId(String order) {
        this.order = order;
    }

    public void setMobile(String parent_mobile) {
        this.parent_mobile = parent_mobile;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
