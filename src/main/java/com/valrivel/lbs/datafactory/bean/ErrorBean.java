/*
 * Read-only holder for a server business error; the field names keep the underscores of the JSON
 * keys.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 服务端业务错误：{"error_code":20001,"error_msg":"..."}
 */
public class ErrorBean {
    private int error_code;
    private String error_msg;

    public int getError_code() {
        return error_code;
    }

    public String getError_msg() {
        return error_msg;
    }
}
