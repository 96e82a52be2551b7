/*
 * Serializable holder for one reminder. The date and time are kept as six separate ints rather
 * than one timestamp, so each part is read directly.
 */
package com.valrivel.lbs.datafactory.bean;

import java.io.Serializable;

/**
 * 一条重要事件提醒：序号、时间（年月日时分秒）、标题与内容。经 Intent 传给修改页面。
 */
public class ImportThingsInfoBean implements Serializable {
    /**
     * Pinned so that the serialized form stays readable after compatible edits to the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The fields are public and also have getters, except title, which has no getter and is read
     * through the field.
     */
    public int index;
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public String title;
    public String content;

    public int getIndex() {
        return index;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        // Builds a debug string without zero padding: index 1 at 2017, month 3, day 5, 8:00:00
        // prints as "index=1, 2017-3-5 8:0:0".
        return "ImportThingsInfoBean{index=" + index + ", " + year + "-" + month + "-" + day + " "
                + hour + ":" + minute + ":" + second + ", title=" + title + ", content=" + content + "}";
    }
}
