/*
 * Carries the latest comments and likes for the topic with the same id; TopicInfo.updateStatus
 * copies each non-empty list into that topic.
 */
package com.ralnodor.hdketang.entity;

import java.util.ArrayList;
import java.util.List;

public class TopicStatus {

    public List<TopicComment> commList;

    /**
     * 当前评论的所属的话题
     */
    public String id;

    public List<TopicLike> plList = new ArrayList<TopicLike>();

}
