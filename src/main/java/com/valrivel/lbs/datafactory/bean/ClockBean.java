/*
 * Read-only wrapper holding the alarm list under data, with no count field.
 */
package com.valrivel.lbs.datafactory.bean;

import java.util.List;

/**
 * 闹钟设置的回答：{"data":[{"alarm_time":"07:30","rule":"11111000"}]}
 */
public class ClockBean {
    private List<ClockInfoBean> data;

    public List<ClockInfoBean> getData() {
        return data;
    }
}
