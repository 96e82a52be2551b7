/*
 * Read-only holder for one location fix.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 一个定位点：经纬度、定位方式（0 基站、1 GPS、2 Wifi）、电池电压（伏）与定位时间。
 */
public class LocInfoBean {
    private double lat;
    private double lon;
    /**
     * 0, 1 and 2 mean base station, GPS and Wifi; GDLbsActivity converts coordinates only for 1
     * before drawing.
     */
    private int dataType;
    private double elec;
    private String time;

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public int getDataType() {
        return dataType;
    }

    public double getElec() {
        return elec;
    }

    public String getTime() {
        return time;
    }
}
