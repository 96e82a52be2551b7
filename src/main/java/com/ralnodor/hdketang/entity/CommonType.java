/*
 * Value type for list pickers. The constructor chosen decides whether color or mobile is set, and
 * the others keep their defaults of 0 or null.
 */
package com.ralnodor.hdketang.entity;

/**
 * 通用的“编号+名称”项：学科（color 为学科图标资源）、联系人（mobile、icon）等。按编号排序。
 */
public class CommonType implements Comparable<CommonType> {
    private int id;
    private String name;
    private String mobile;
    private String icon;
    /** 学科图标资源 */
    public int color;

    public CommonType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public CommonType(int id, String name, int color) {
        this(id, name);
        this.color = color;
    }

    public CommonType(int id, String name, String mobile) {
        this(id, name);
        this.mobile = mobile;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public int compareTo(CommonType another) {
        // Compares without subtraction, so large or negative ids cannot overflow. For example, id
        // 3 against id 7 gives -1, and equal ids give 0, which sorts ascending by id.
        return id < another.id ? -1 : (id == another.id ? 0 : 1);
    }

    @Override
    public String toString() {
        // Returns the name, so adapters that rely on toString show it.
        return name;
    }
}
