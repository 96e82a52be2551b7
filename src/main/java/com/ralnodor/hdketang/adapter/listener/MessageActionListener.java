package com.ralnodor.hdketang.adapter.listener;

import com.ralnodor.hdketang.entity.Message;

/**
 * 消息列表（推荐、最新、发送记录）的条目回调。
 * <p>
 * 适配器在绑定每一行时调用 onMessageBound，点击时 onMessageClick，长按时 onMessageLongClick。
 * onMessageBound / onMessageClick 默认转给 onItemBound / onItemClick，供使用这两个名字的界面覆盖。
 */
public abstract class MessageActionListener {

	/** 某行绑定了消息 */
	public void onMessageBound(Message message) {
		onItemBound(message);
	}

	/** 某行被点击 */
	public void onMessageClick(Message message) {
		onItemClick(message);
	}

	/** 某行被长按 */
	public void onMessageLongClick(Message message) {
	}

	public void onItemBound(Message message) {
	}

	public void onItemClick(Message message) {
	}
}
