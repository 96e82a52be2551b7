/*
 * Callbacks for the leave-request list. Most adapter-facing methods forward one hop to the name
 * the leave screen overrides, and every target is a no-op until a subclass overrides it.
 * onReleaseClick and onDeleteClick have no forwarding. Overriding a source method such as
 * onAcceptClick replaces its forward, so the target is then never reached from it.
 */
package com.ralnodor.hdketang.adapter.listener;

import android.view.View;

import com.ralnodor.hdketang.entity.MessageTheme;

/**
 * 请假记录列表的操作回调。
 * <p>
 * 适配器发出的批准/拒绝/回复/评论点击默认转到请假界面实现的回调：
 * onAcceptClick → onPraiseClick（批准），onRefuseClick → onCancelPraiseClick（驳回），
 * onReplyClick → onCommentClick(View,int,MessageTheme)（打开回复输入），
 * onCommentClick(View,int,int) → onCommentLongClick，onAttachClick → onAttachmentClick。
 */
public abstract class LeaveActionListener {

	/** 图片/语音附件被点击，data 为 AttachDescription */
	public void onAttachClick(View view, View clickedView, Integer position, Object data) {
		onAttachmentClick(view, clickedView, position, data);
	}

	public void onAttachmentClick(View view, View clickedView, Integer position, Object data) {
	}

	/** 老师批准请假 */
	public void onAcceptClick(MessageTheme theme) {
		onPraiseClick(theme);
	}

	/** 老师拒绝请假 */
	public void onRefuseClick(MessageTheme theme) {
		onCancelPraiseClick(theme);
	}

	/** 家长销假 */
	public void onReleaseClick(MessageTheme theme) {
	}

	/** 老师回复请假 */
	public void onReplyClick(View itemView, int groupPosition, MessageTheme theme) {
		onCommentClick(itemView, groupPosition, theme);
	}

	/** 某条评论被点击 */
	public void onCommentClick(View itemView, int groupPosition, int childPosition) {
		onCommentLongClick(itemView, groupPosition, childPosition);
	}

	/**
	 * The default of false reports the comment click as not consumed; a subclass returns true once
	 * it has handled it.
	 */
	public boolean onCommentLongClick(View itemView, int groupPosition, int childPosition) {
		return false;
	}

	/** 对主题发表回复 */
	public void onCommentClick(View itemView, int groupPosition, MessageTheme theme) {
	}

	public void onPraiseClick(MessageTheme theme) {
	}

	public void onCancelPraiseClick(MessageTheme theme) {
	}

	/**
	 * Nothing forwards here, so a subclass sees a leave record being removed only if it overrides
	 * this method.
	 */
	public void onDeleteClick(MessageTheme theme) {
	}
}
