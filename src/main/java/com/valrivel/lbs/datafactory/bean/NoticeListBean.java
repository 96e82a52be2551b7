/*
 * Read-only wrapper for notice history; it reuses AreaNoticeBean, so history entries have the same
 * shape as pushed notices.
 */
package com.valrivel.lbs.datafactory.bean;

import java.util.List;

/**
 * /lbs/v1/notice/history 的回答：{"count":1,"data":[{"cardId":"..","msg":"..","time":".."}]}
 */
public class NoticeListBean {
    private int count;
    private List<AreaNoticeBean> data;

    public int getCount() {
        return count;
    }

    public List<AreaNoticeBean> getData() {
        return data;
    }
}
