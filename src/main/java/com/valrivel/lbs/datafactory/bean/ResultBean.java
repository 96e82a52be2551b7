/*
 * Read-only result of a setting request; succeed is false until it is set.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 设置类请求的结果：{"succeed":true}
 */
public class ResultBean {
    private boolean succeed;

    public boolean isSucceed() {
        return succeed;
    }
}
