/*
 * Read-only wrapper for the card list answer; count is a separate field from the response, not
 * computed from data.size().
 */
package com.valrivel.lbs.datafactory.bean;

import java.util.List;

/**
 * /lbs/v1/card/user 的回答：{"count":1,"data":[{"cardId":..,"cardName":..,"cardType":..,"stuCode":..,"stuMobile":..}]}
 */
public class CardInfoListBean {
    private int count;
    private List<CardInfoBean> data;

    public int getCount() {
        return count;
    }

    public List<CardInfoBean> getData() {
        return data;
    }
}
