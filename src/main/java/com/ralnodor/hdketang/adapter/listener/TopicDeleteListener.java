/*
 * Routes the list's onTopicDelete alias to the implementer's onDeleteTopic, with arguments
 * unchanged.
 */
package com.ralnodor.hdketang.adapter.listener;

import com.ralnodor.hdketang.entity.Topic;

/**
 * 班级圈删除动态的回调。
 */
public interface TopicDeleteListener {

	void onDeleteTopic(Topic topic, int position);

	/** 列表中的删除按钮被点击 */
	default void onTopicDelete(Topic topic, int position) {
		onDeleteTopic(topic, position);
	}
}
