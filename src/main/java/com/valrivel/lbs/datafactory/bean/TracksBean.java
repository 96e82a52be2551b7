/*
 * Read-only wrapper for a track; its fixes are under points, each one a LocInfoBean.
 */
package com.valrivel.lbs.datafactory.bean;

import java.util.List;

/**
 * 历史轨迹：{"count":2,"points":[{"lat":..,"lon":..,"dataType":1,"elec":3.8,"time":".."}]}
 */
public class TracksBean {
    private int count;
    private List<LocInfoBean> points;

    public int getCount() {
        return count;
    }

    public List<LocInfoBean> getPoints() {
        return points;
    }
}
