/*
 * Read-only wrapper for the fence list answer; the list sits under the key bounds, not data as in
 * most other list beans.
 */
package com.valrivel.lbs.datafactory.bean;

import java.util.List;

/**
 * /lbs/v1/bounds/all 的回答：{"count":2,"bounds":[{"id":..,"name":..,"desc":..,"lat":..,"lon":..,"radius":..}]}
 */
public class CircleAreaListBean {
    private int count;
    private List<CircleAreaBean> bounds;

    public int getCount() {
        return count;
    }

    public List<CircleAreaBean> getBounds() {
        return bounds;
    }
}
