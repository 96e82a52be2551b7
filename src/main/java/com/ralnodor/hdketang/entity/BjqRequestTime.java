/*
 * Derives one paging date from the first or the last Topic of a TopicInfo list, depending on the
 * direction flag given at construction.
 */
package com.ralnodor.hdketang.entity;

import java.util.List;

public class BjqRequestTime {
    private boolean isup;
    public String aDate;//大日期
    public String bDate;//小日期
    public String classId;
    public TopicInfo topicInfo;

    /**
     * Both dates stay null until invoke fills one of them.
     */
    public BjqRequestTime(TopicInfo topic, boolean isup) {
        this.topicInfo = topic;
        this.isup = isup;
    }

    public String getaDate() {
        return aDate;
    }

    public String getbDate() {
        return bDate;
    }


    /**
     * With isup true, bDate takes the first topic's createtime; otherwise aDate takes the last
     * topic's. Null or empty items leave both dates unchanged. Returns this so calls can chain.
     */
    public BjqRequestTime invoke() {
        if (topicInfo.items != null)
        {
            int count = topicInfo.items.size();
            if (topicInfo.items != null && topicInfo.items.size() > 0) {
                Topic before = topicInfo.items.get(0);
                Topic after = topicInfo.items.get(count - 1);
                if (isup) {
                    bDate = before.createtime;
                    if (before.compareTo(after) > 0) {
                    }
                } else {

                    aDate = after.createtime;

                }
            }
        }
        return this;
    }
}
