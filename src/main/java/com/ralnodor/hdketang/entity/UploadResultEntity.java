/*
 * Holds an upload response as three values: a file name, an integer issuc flag and a message. Each
 * has a plain getter and setter, and no method here checks or converts them.
 */
package com.ralnodor.hdketang.entity;

public class UploadResultEntity {

    public String filename;

    public int issuc;

    public String msg;

    public String getFilename() {

        return filename;
    }

    public int getIssuc() {

        return issuc;
    }

    public String getMsg() {

        return msg;
    }

    public void setFilename(String filename) {

        this.filename = filename;
    }

    public void setIssuc(int issuc) {

        this.issuc = issuc;
    }

    public void setMsg(String msg) {

        this.msg = msg;
    }

}
