/*
 * Read-only wrapper holding SchTimeForbidInfoBean entries under data, with no count field.
 */
package com.valrivel.lbs.datafactory.bean;

import java.util.List;

/**
 * 上课禁用时段：{"data":[{"startTimeAM":"08:00","endTimeAM":"11:30","startTimePM":"14:00","endTimePM":"17:00","rule":"11111000"}]}
 */
public class SchTimeForbidBean {
    private List<SchTimeForbidInfoBean> data;

    public List<SchTimeForbidInfoBean> getData() {
        return data;
    }
}
