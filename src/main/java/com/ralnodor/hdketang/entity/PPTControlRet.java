/*
 * Parsed reply from the computer after it opens a presentation. It travels as the data of a
 * PCEventEntity.
 */
package com.ralnodor.hdketang.entity;

import java.util.List;

/**
 * 电脑打开 PPT 的结果：code 0 为成功，data 为各页缩略图地址，count 为页数
 */
public class PPTControlRet {
    private int code;
    private String message;
    /**
     * count and the data list are set separately and nothing here keeps them equal, so index
     * thumbnails by the list size.
     */
    private int count;
    private List<String> data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<String> getData() {
        return data;
    }

    public void setData(List<String> data) {
        this.data = data;
    }
}
