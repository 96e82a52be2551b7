/*
 * ORMLite-mapped row caching one circular fence for one card. The no-argument constructor is what
 * ORMLite uses to build rows when reading. The full constructor fills every column except the
 * generated key.
 */
package com.valrivel.lbs.datafactory.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 本地缓存的一个圆形围栏。server_id 是服务端的围栏 id（删除时按它匹配），其余为名称、描述、圆心与半径。
 */
@DatabaseTable(tableName = "circlearea")
public class CircleAreaTable {
    /**
     * A Long that stays null on a new object until ORMLite inserts the row and assigns the key.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private Long id;
    @DatabaseField(columnName = "card_id")
    private String card_id;
    /**
     * Separate from the local key above; no unique constraint is declared, so storing the same
     * server fence twice gives two local rows.
     */
    @DatabaseField(columnName = "server_id")
    private int server_id;
    /**
     * Columns without a columnName take the field name, so this column is area_name.
     */
    @DatabaseField
    private String area_name;
    @DatabaseField
    private String area_desc;
    @DatabaseField
    private double center_lat;
    @DatabaseField
    private double center_lon;
    @DatabaseField
    private int radius;
    /**
     * time is set only through the full constructor and has no getter, so it is not read back
     * through this class.
     */
    @DatabaseField
    private String time;

    /**
     * Required by ORMLite to create instances when rows are loaded.
     */
    public CircleAreaTable() {
    }

    /**
     * Every value is copied into the matching column field; id is left for ORMLite to generate on
     * insert.
     */
    public CircleAreaTable(String card_id, int server_id, String area_name, String area_desc,
                           double center_lat, double center_lon, int radius, String time) {
        this.card_id = card_id;
        this.server_id = server_id;
        this.area_name = area_name;
        this.area_desc = area_desc;
        this.center_lat = center_lat;
        this.center_lon = center_lon;
        this.radius = radius;
        this.time = time;
    }

    public Long getId() {
        return id;
    }

    public String getCard_id() {
        return card_id;
    }

    public int getServer_id() {
        return server_id;
    }

    public String getArea_name() {
        return area_name;
    }

    public String getArea_desc() {
        return area_desc;
    }

    public double getCenter_lat() {
        return center_lat;
    }

    public double getCenter_lon() {
        return center_lon;
    }

    public int getRadius() {
        return radius;
    }
}
