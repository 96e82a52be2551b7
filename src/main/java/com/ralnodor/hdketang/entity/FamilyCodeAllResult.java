/*
 * Server reply for a family number lookup: a success flag, an error code and text, and a list of
 * FamilyNumAllEntity items. It has the same shape as FamilyCodeResult except for the element type.
 */
package com.ralnodor.hdketang.entity;

import java.util.List;

/**
 * 亲情号码查询结果：失败时 status、message 为服务器错误码与提示
 */
public class FamilyCodeAllResult {
    private boolean success;
    private String status;
    private String message;
    /**
     * data stays null unless set, so check success and null before reading it.
     */
    private List<FamilyNumAllEntity> data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<FamilyNumAllEntity> getData() {
        return data;
    }

    public void setData(List<FamilyNumAllEntity> data) {
        this.data = data;
    }
}
