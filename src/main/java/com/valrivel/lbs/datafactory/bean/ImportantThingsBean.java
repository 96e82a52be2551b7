/*
 * Read-only wrapper for the reminder list; each entry is the Serializable ImportThingsInfoBean, so
 * it can be passed on as it is.
 */
package com.valrivel.lbs.datafactory.bean;

import java.util.List;

/**
 * 事件提醒列表：{"count":1,"data":[{"index":1,"year":2017,...,"title":"..","content":".."}]}
 */
public class ImportantThingsBean {
    private int count;
    private List<ImportThingsInfoBean> data;

    public int getCount() {
        return count;
    }

    public List<ImportThingsInfoBean> getData() {
        return data;
    }
}
