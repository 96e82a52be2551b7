/*
 * Generic holder that gathers list pages into items.
 */
package com.ralnodor.hdketang.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HistoryListWapper<T extends Serializable> {
    public boolean isEnd;//是否是最后一页
    public List<T> items = new ArrayList<T>();//当前页面列表

    /**
     * A null list is ignored, and duplicate elements are kept.
     */
    public void addOldData(List<T> data) {
        if (data != null) {
            items.addAll(data);
        }
    }

    /**
     * True only when items is null or empty; isEnd is not read here.
     */
    public boolean checkEnd() {
        return !hasContent();
    }

    public boolean hasContent() {
        return items != null && !items.isEmpty();
    }
}
