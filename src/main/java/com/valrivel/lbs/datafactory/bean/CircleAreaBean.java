/*
 * Read-only holder for one circular fence as the server sends it.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 一个圆形围栏（智能围栏提醒）：服务端 id、名称、描述、圆心经纬度与半径（米）。
 */
public class CircleAreaBean {
    /**
     * Server-side fence id; CircleAreaTable keeps it as server_id, apart from its own local key.
     */
    private int id;
    private String name;
    private String desc;
    private double lat;
    private double lon;
    /**
     * Whole metres only, since the field is an int.
     */
    private int radius;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public int getRadius() {
        return radius;
    }
}
