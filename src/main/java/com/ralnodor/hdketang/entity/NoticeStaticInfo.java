/*
 * Holds per-message read counts for a list of notices, one entry for each message_id.
 */
package com.ralnodor.hdketang.entity;

import java.util.List;

//通知列表阅读统计
public class NoticeStaticInfo {
    public List<StatisticalInfosEntity> statistical_nums;
    public static class StatisticalInfosEntity {
        public String message_id;
        public int read_num;
    }
}
