/*
 * Read-only holder for one quiet period; both times and the rule stay unparsed strings.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 一个勿扰时间段：开始、结束时间与按周的规则串。
 */
public class MuteRulesBean {
    private String startTime;
    private String endTime;
    private String rule;

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getRule() {
        return rule;
    }
}
