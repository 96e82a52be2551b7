/*
 * Abstract callback whose every method has an empty or forwarding body. The methods an adapter
 * calls forward to the ones a screen overrides, so a screen overrides only what it needs.
 * Overriding a forwarding method without calling super stops the chain at that point.
 */
package com.ralnodor.hdketang.adapter.callback;

import android.view.View;

import com.ralnodor.hdketang.entity.HWContent;

/**
 * 作业记录列表的条目回调。
 * <p>
 * 适配器调用 onAcceptClick（老师“催交”按钮）、onReplyClick（作答/批改按钮或点击整行）、
 * onAttachClick（附件）。默认实现转给界面实现的回调：onAcceptClick → onRemindClick，
 * onReplyClick → onItemClick → onContentClick，onAttachClick → onAttachmentClick。
 */
public abstract class HomeworkItemListener {

	public void onAcceptClick(HWContent content) {
		onRemindClick(content);
	}

	public void onRemindClick(HWContent content) {
	}

	/**
	 * Reaches onContentClick through onItemClick. Overriding onItemClick therefore intercepts both
	 * reply clicks and direct item clicks.
	 */
	public void onReplyClick(HWContent content) {
		onItemClick(content);
	}

	public void onItemClick(HWContent content) {
		onContentClick(content);
	}

	public void onContentClick(HWContent content) {
	}

	/**
	 * No forwarding: long presses and selections reach a screen only if it overrides these.
	 */
	public void onItemLongClick(HWContent content) {
	}

	public void onItemSelected(HWContent content) {
	}

	/** 附件被点击：view 为所在的行，clicked 为被点击的视图，data 为 AttachDescription */
	public void onAttachClick(View view, View clicked, Integer position, Object data) {
		onAttachmentClick(view, clicked, position, data);
	}

	public void onAttachmentClick(View view, View clicked, Integer position, Object data) {
	}
}
