/*
 * Read-only holder for one family number; type is the slot index, 0 to 2.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 一个亲情号码：type 0、1、2 为第一、二、三个号码（爸爸/妈妈/家中）。
 */
public class FamilyNumBean {
    private int type;
    private String mobile;

    public int getType() {
        return type;
    }

    public String getMobile() {
        return mobile;
    }
}
