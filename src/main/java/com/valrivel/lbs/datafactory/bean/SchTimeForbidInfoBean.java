/*
 * Read-only holder for one blocking entry: the morning and afternoon windows as separate start and
 * end strings.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 上午、下午两个禁用时段与 8 位的周规则串。
 */
public class SchTimeForbidInfoBean {
    private String startTimeAM;
    private String endTimeAM;
    private String startTimePM;
    private String endTimePM;
    /**
     * The rule is kept as a string; its positions are not interpreted here.
     */
    private String rule;

    public String getStartTimeAM() {
        return startTimeAM;
    }

    public String getEndTimeAM() {
        return endTimeAM;
    }

    public String getStartTimePM() {
        return startTimePM;
    }

    public String getEndTimePM() {
        return endTimePM;
    }

    public String getRule() {
        return rule;
    }
}
