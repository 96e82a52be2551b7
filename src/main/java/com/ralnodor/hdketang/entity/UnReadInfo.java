/*
 * Wraps the unreads string; getUnReadList splits it with ListUtils.splitToList, and end returns
 * true when that split yields a non-empty list.
 */
package com.ralnodor.hdketang.entity;

import com.ralnodor.hdketang.util.ListUtils;

import java.util.List;

public class UnReadInfo {
    public String unreads;

    public boolean end() {
        return ListUtils.isNotEmpty(getUnReadList());
    }

    public List<String> getUnReadList() {
        return ListUtils.splitToList(unreads);
    }
}
