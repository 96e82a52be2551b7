/*
 * Collapses two pairs of alias callbacks into the two abstract methods an implementer must supply.
 * Both like callbacks call likeTopic, and both comment callbacks call showCommentInput, each with
 * its arguments unchanged.
 */
package com.ralnodor.hdketang.adapter.listener;

import android.view.View;

import com.ralnodor.hdketang.entity.Topic;

/**
 * 班级圈的点赞与评论回调。列表和浮层调用 onLike/onLikeClick、onComment/onCommentClick，
 * 转给实现方的 likeTopic / showCommentInput。
 */
public interface LikeCommentListener {

	/**
	 * liked is passed through untouched from whichever like callback fired.
	 */
	void likeTopic(View view, Topic topic, boolean liked);

	void showCommentInput(View anchorView, View view, Topic topic, int groupPosition);

	default void onLike(View view, Topic topic, boolean liked) {
		likeTopic(view, topic, liked);
	}

	default void onLikeClick(View view, Topic topic, boolean liked) {
		likeTopic(view, topic, liked);
	}

	default void onComment(View anchorView, View view, Topic topic, int groupPosition) {
		showCommentInput(anchorView, view, topic, groupPosition);
	}

	default void onCommentClick(View anchorView, View view, Topic topic, int groupPosition) {
		showCommentInput(anchorView, view, topic, groupPosition);
	}
}
