/*
 * Read-only holder for one white-list number from the server.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 一个白名单（亲友）号码。
 */
public class WhiteListBean {
    private String mobile;

    public String getMobile() {
        return mobile;
    }
}
