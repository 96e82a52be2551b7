/*
 * One page of a paged cloud resource listing as parsed from the server. total and totalPage
 * describe the whole result, page is the current page, and data holds that page's entries.
 */
package com.ralnodor.hdketang.entity;

import java.util.List;

/**
 * 云端资源列表（分页）
 */
public class CloudResourceResult {
    private String message;
    private int total;
    private int page;
    private int totalPage;
    /**
     * data stays null unless setData is called, so callers should check it before iterating.
     */
    private List<CloudResourceEntity> data;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public List<CloudResourceEntity> getData() {
        return data;
    }

    public void setData(List<CloudResourceEntity> data) {
        this.data = data;
    }
}
