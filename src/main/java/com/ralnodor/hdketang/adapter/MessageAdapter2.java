/*
 * Adapter for the latest-message list. It hands row inflation, text, image and click handling to
 * MessageRowBinder, and reports each bound message to the listener.
 */
package com.ralnodor.hdketang.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.ralnodor.hdketang.adapter.listener.MessageActionListener;
import com.ralnodor.hdketang.entity.Message;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.ArrayList;

/**
 * 最新消息列表：每行显示消息类型（或内容标题）、摘要、时间和未读标记。
 * 点击打开消息，长按交给监听者。
 */
public class MessageAdapter2 extends BaseListAdapter<Message> {

	private final MessageActionListener listener;

	public MessageAdapter2(Activity activity, ArrayList<Message> list, MessageActionListener listener) {
		super(activity, list);
		this.listener = listener;
	}

	@Override
	protected View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = MessageRowBinder.inflate(mInflater, parent);
		}
		Message message = getItem(position);
		// 先取摘要：同时解析出内容详情，标题依赖它
		String summary = MessageRowBinder.summaryOf(message);
		MessageRowBinder.bind(convertView, message, MessageRowBinder.titleOf(message), summary,
				message.getThumb_image_url());
		// Click handlers are set again on every bind because rows are recycled; each handler
		// captures the message bound now.
		MessageRowBinder.wireClicks(convertView, parent, message, listener);
		if (listener != null) {
			// Runs on every bind, including rebinds while scrolling, so the listener may see the
			// same message more than once.
			listener.onMessageBound(message);
		}
		return convertView;
	}
}
