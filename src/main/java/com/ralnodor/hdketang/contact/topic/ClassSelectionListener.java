/*
 * Callbacks the class-circle page implements for topic loading, split by how the list changes.
 * They cover the first page, newer topics from a refresh, older topics appended, an empty class,
 * clearing before a class switch, and updates to a single topic or comment. No method has a
 * default, so a page must implement all of them.
 */
package com.ralnodor.hdketang.contact.topic;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.entity.Topic;
import com.ralnodor.hdketang.entity.TopicComment;
import com.ralnodor.hdketang.entity.TopicInfo;

/**
 * 班级圈页面：TopicLoader 载入某个班级的动态后回调
 */
public interface ClassSelectionListener {

    /** 开始载入 */
    void showWaiting();

    /** 第一页（本地缓存或服务器） */
    void onTopicsLoaded(TopicInfo topics);

    /** 下拉刷新得到的新动态 */
    void onNewTopicsLoaded(TopicInfo topics);

    /** 上拉得到的更早的动态，接在列表后面 */
    void appendTopics(TopicInfo topics);

    /** 这个班级没有动态 */
    void onTopicsEmpty(TopicInfo topics);

    /** 换班级前清空列表 */
    void clearTopics();

    /** 一条动态的点赞/评论数变了 */
    void onTopicUpdated(Topic topic);

    /** 一条评论变了 */
    void onCommentUpdated(TopicComment comment);

    void refreshAdapter();

    void onRefreshComplete();

    void onLoadError(VolleyError error);
}
