/*
 * Read-only wrapper for quiet-mode rules. Besides count and data it carries card_version, which is
 * kept as a plain string.
 */
package com.valrivel.lbs.datafactory.bean;

import java.util.List;

/**
 * 勿扰/学校模式规则：{"card_version":"..","count":2,"data":[{"startTime":"08:00","endTime":"11:30","rule":"..."}]}
 */
public class MuteRulesListBean {
    private String card_version;
    private int count;
    private List<MuteRulesBean> data;

    public String getCard_version() {
        return card_version;
    }

    public int getCount() {
        return count;
    }

    public List<MuteRulesBean> getData() {
        return data;
    }
}
