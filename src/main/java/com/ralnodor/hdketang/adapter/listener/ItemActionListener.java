package com.ralnodor.hdketang.adapter.listener;

import android.view.View;

/**
 * 作业圈/测评列表的条目操作回调。
 * <p>
 * 适配器调用 onItemAction / onAttachClick / onCommentClick，默认分别转到
 * onThemeAction / onVoiceAction / onCommentLongClick（作业圈界面实现的是后者）。
 */
public interface ItemActionListener {

	/**
	 * 主题（分组）上的操作按钮被点击。
	 *
	 * @param view     被点击的视图
	 * @param cell     所在的行视图
	 * @param groupPos 主题位置
	 * @param childPos 评论位置，-1 表示主题本身
	 * @param data     主题数据
	 */
	default void onItemAction(View view, View cell, int groupPos, int childPos, Object data) {
		onThemeAction(view, cell, groupPos, childPos, data);
	}

	default void onThemeAction(View view, View cell, int groupPos, int childPos, Object data) {
	}

	/** 普通列表的条目操作（position 为行位置） */
	default void onItemAction(View parent, View current, Integer position, Object data) {
	}

	/** 附件（图片/语音）被点击，data 为 AttachDescription */
	default void onAttachClick(View view, View cell, Integer position, Object data) {
		onVoiceAction(view, cell, position, data);
	}

	default void onVoiceAction(View view, View cell, Integer position, Object data) {
	}

	/** 评论被点击 */
	default void onCommentClick(View itemView, int groupPos, int childPos) {
		onCommentLongClick(itemView, groupPos, childPos);
	}

	/** 评论的处理（自己的评论可删除，其它回复）；返回是否已消费 */
	default boolean onCommentLongClick(View itemView, int groupPos, int childPos) {
		return false;
	}
}
