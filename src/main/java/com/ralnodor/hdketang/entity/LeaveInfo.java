/*
 * Pairs a status code, equal in value to LeaveStatus constants, with text.
 */
package com.ralnodor.hdketang.entity;

public class LeaveInfo {
    public int status;//批复状态1通过2驳回3销假
    public String des;//描述信息
    public LeaveInfo(int status, String des){
        this.status = status;
        this.des = des;
    }
}
