/*
 * Binds sent-notice records into the shared row. The row title is the receivers text when present,
 * otherwise the title MessageRowBinder derives. No click handlers are set on the row here, so taps
 * and long presses go to the list's own item listeners.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.ralnodor.hdketang.adapter.listener.MessageActionListener;
import com.ralnodor.hdketang.entity.Message;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

/**
 * 已发送通知记录：每行显示接收对象、通知内容和发送时间。
 * 行的点击和长按由列表自身处理（打开详情、删除记录），适配器只在绑定时通知监听者。
 */
public class MessageListAdapter extends BaseListAdapter<Message> {

	private final MessageActionListener listener;

	public MessageListAdapter(Context context, List<Message> list, MessageActionListener listener) {
		super(context, list);
		this.listener = listener;
	}

	@Override
	protected View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = MessageRowBinder.inflate(mInflater, parent);
		}
		Message message = getItem(position);
		// The summary must be computed before titleOf. summaryOf runs parseContent, which fills
		// the detail that titleOf reads.
		String summary = MessageRowBinder.summaryOf(message);
		// Non-empty receivers text wins over the content title; null or empty falls back.
		String title = !TextUtils.isEmpty(message.receivers) ? message.receivers : MessageRowBinder.titleOf(message);
		MessageRowBinder.bind(convertView, message, title, summary,
				message.getThumb_image_url());
		if (listener != null) {
			listener.onMessageBound(message);
		}
		return convertView;
	}
}
