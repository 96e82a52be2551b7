/*
 * Lists system or teacher recommendations using the same binding as RecommendMessageAdapter, plus
 * the click wiring from MessageRowBinder. The listener is told about each bound message. The list
 * is the caller's own Group, so appending to it and calling notifyDataSetChanged is enough to show
 * new rows.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnodor.hdketang.adapter.listener.MessageActionListener;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.entity.Message;

/**
 * 系统/老师推荐资源列表。与调用方共用同一个消息列表（追加后只需 notifyDataSetChanged）。
 * 每行绑定时回调 onMessageBound，点击回调 onMessageClick。
 */
public class SystemRecommendAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final MessageActionListener listener;
	/**
	 * The caller's list, used in place; null counts as empty.
	 */
	private Group<Message> messages;

	public SystemRecommendAdapter(Context context, MessageActionListener listener) {
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
	}

	public void setData(Group<Message> messages) {
		this.messages = messages;
		notifyDataSetChanged();
	}

	/**
	 * Same as setData, including the notify.
	 */
	public void setMessages(Group<Message> messages) {
		setData(messages);
	}

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.size();
	}

	@Override
	public Message getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = MessageRowBinder.inflate(inflater, parent);
		}
		Message message = getItem(position);
		RecommendMessageAdapter.bindRecommend(convertView, message);
		// Handlers are set again on each bind so they refer to the message now in this recycled
		// row.
		MessageRowBinder.wireClicks(convertView, parent, message, listener);
		if (listener != null) {
			listener.onMessageBound(message);
		}
		return convertView;
	}
}
