/*
 * Generic container of ICircle items with an end flag. It appends older pages to the end and asks
 * each item to refresh its status. It also builds either a list or a comma-joined string of the
 * items' submit ids. checkEnd answers only from whether items is empty, without reading isEnd.
 */
package com.ralnodor.hdketang.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CircleListWapper<T extends ICircle> {
    public List<T> items = new ArrayList<>();
    public boolean isEnd;

    /**
     * Null input is ignored; new items go after the current ones, with no duplicate check.
     */
    public void addOldData(List<T> olditems) {
        if (olditems != null) {
            this.items.addAll(olditems);
        }
    }

    /**
     * Calls updateStatus on every item, in list order.
     */
    public void update() {
        for (T item : items) {
            item.updateStatus();
        }
    }
    /**
     * Skips null or empty ids; if an exception occurs, it is printed and the ids gathered so far
     * are returned.
     */
    public List<String> getIdList() {
        List<String> idList = new ArrayList<>();
        try {
            if (this.items != null) {
                StringBuilder id = new StringBuilder();
                for (T item : this.items) {
                    String tempid = item.getSubmitId();
                    if (!TextUtils.isEmpty(tempid)) {
                        idList.add(tempid);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return idList;
    }
    /**
     * Example: ids "a", "" and "b" build "a,b," and the trailing comma is cut, giving "a,b"; with
     * no usable ids the result is "".
     */
    public String getIdStr() {
        String idstr = "";
        try {
            if (this.items != null) {
                StringBuilder id = new StringBuilder();
                for (T item : this.items) {
                    String tempid = item.getSubmitId();
                    if (!TextUtils.isEmpty(tempid)) {
                        id.append(tempid).append(",");
                    }
                }
                idstr = id.toString();
                if (!TextUtils.isEmpty(idstr) && idstr.lastIndexOf(",") != -1) {
                    idstr = idstr.substring(0, idstr.length() - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return idstr;
    }

    /**
     * True when items is null or empty.
     */
    public boolean checkEnd() {
        if (!hasContent()) {
            return true;
        }
        return false;
    }

    public boolean hasContent() {
        return !(items == null || items.isEmpty());
    }

}
