/*
 * Row contract for the class-circle entry in the conversation list: updateTopic refreshes the
 * shown topic, and bindView supplies the row view for a position.
 */
package com.ralnodor.hdketang.contact.listener;

import android.view.View;
import android.view.ViewGroup;

import com.ralnodor.hdketang.entity.Topic;

/**
 * 会话列表里班级圈那一行：显示最新的班级圈动态
 */
public interface TopicListener {

    /** 用最新动态刷新班级圈一行（不重绑整行） */
    void updateTopic(Topic topic);

    View bindView(int position, View view, ViewGroup parent);
}
