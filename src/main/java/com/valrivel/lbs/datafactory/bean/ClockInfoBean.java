/*
 * Read-only holder for one alarm; the underscore in alarm_time matches the JSON key.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 一个闹钟：时间与按周重复的规则串。
 */
public class ClockInfoBean {
    private String alarm_time;
    private String rule;

    public String getAlarm_time() {
        return alarm_time;
    }

    public String getRule() {
        return rule;
    }
}
