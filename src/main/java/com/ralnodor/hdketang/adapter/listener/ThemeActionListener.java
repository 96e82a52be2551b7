/*
 * Callbacks for the receipt and reply list. onAttachClick, onReply and onRemind each forward one
 * hop to a no-op that a subclass overrides. onMarkRead and onCommentClick have no forwarding, and
 * onCommentClick reports a click as unhandled unless it is overridden.
 */
package com.ralnodor.hdketang.adapter.listener;

import android.view.View;

import com.ralnodor.hdketang.entity.MessageTheme;

/**
 * 通知回执/回复列表（主题 + 评论）的操作回调。
 * <p>
 * 适配器调用 onAttachClick / onReply / onRemind，默认转给 onAttachmentClick / onReplyTheme /
 * onReadStatusClick（通知历史界面实现的名字）。
 */
public abstract class ThemeActionListener {

	/** 附件被点击：v 为被点击的视图（按 id 区分图片/语音），values 为 AttachDescription */
	public void onAttachClick(View parentV, View v, Integer position, Object values) {
		onAttachmentClick(parentV, v, position, values);
	}

	public void onAttachmentClick(View parentV, View v, Integer position, Object values) {
	}

	/** 回复某个主题 */
	public void onReply(View v, int themePosition, MessageTheme theme) {
		onReplyTheme(v, themePosition, theme);
	}

	public void onReplyTheme(View v, int themePosition, MessageTheme theme) {
	}

	/** 提醒未读的人 */
	public void onRemind(MessageTheme theme) {
		// A reminder for unread readers reaches the subclass under the read-status name.
		onReadStatusClick(theme);
	}

	public void onReadStatusClick(MessageTheme theme) {
	}

	/** 标记为已读 */
	public void onMarkRead(MessageTheme theme) {
	}

	/** 某条评论被点击；返回是否已处理 */
	public boolean onCommentClick(View v, int groupPosition, int childPosition) {
		return false;
	}
}
