/*
 * Static helpers shared by the message-style adapters: inflate the shared row, derive its title,
 * summary and time, fill its views, and attach click handlers. The summary (or parseContent) must
 * be computed before titleOf, because titleOf reads the detail that parsing fills. bind requires
 * the three text views, while the badge and image views may be absent.
 */
package com.ralnodor.hdketang.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.listener.MessageActionListener;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.sync.MessageTypeHelper;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.DisplayOptions;

/**
 * 消息类列表（最新、推荐、发送记录、测评）共用的行：R.layout.item_chatlist，
 * 图片 R.id.header，标题 R.id.name，摘要 R.id.chat，时间 R.id.time，未读标记 R.id.notice_pop。
 */
final class MessageRowBinder {

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private MessageRowBinder() {
	}

	static View inflate(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.item_chatlist, parent, false);
	}

	/**
	 * 行标题：内容详情的标题，没有时为消息类型名称。
	 */
	static String titleOf(Message message) {
		// detail is null until content has been parsed; in that case, or when its title is empty,
		// the type name is used.
		Message.Detail detail = message.getDetail();
		if (detail != null && !TextUtils.isEmpty(detail.getTitle())) {
			return detail.getTitle();
		}
		// With no message type, the title is the empty string.
		Integer type = message.getMessage_type();
		return type != null ? MessageTypeHelper.getMessageTitle(type) : "";
	}

	/**
	 * 行摘要：通知用的短文本，没有时为正文。
	 */
	static String summaryOf(Message message) {
		// parseContent 同时设置 detail（标题与点击时使用）
		String body = message.parseContent();
		// Notify text is tried only when a type is present. Any exception there falls back to the
		// body, so one malformed message does not break binding.
		String text = null;
		try {
			if (message.getMessage_type() != null) {
				text = message.parseNotifyContent();
			}
		} catch (Exception e) {
			text = null;
		}
		// Example: notify text "" and body "Hello" gives "Hello". If both are null, the result is
		// "".
		if (TextUtils.isEmpty(text)) {
			text = body;
		}
		return text == null ? "" : text;
	}

	/** 时间：yyyy-MM-dd HH:mm，无法解析时原样显示 */
	static String timeOf(Message message) {
		// A missing creation time shows as an empty time column.
		if (TextUtils.isEmpty(message.created_at)) {
			return "";
		}
		// The value is parsed and reformatted with the same pattern. If DateUtil2 cannot parse it,
		// the raw stored string is shown.
		java.util.Date date = DateUtil2.parseDate(message.created_at, "yyyy-MM-dd HH:mm");
		return date != null ? DateUtil2.formatDate(date, "yyyy-MM-dd HH:mm") : message.created_at;
	}

	/**
	 * 填充一行。先解析正文（同时得到内容详情 detail，供点击时使用）。
	 */
	static void bind(View row, Message message, String title, String summary, String imageUrl) {
		TextView nameView = (TextView) row.findViewById(R.id.name);
		TextView contentView = (TextView) row.findViewById(R.id.chat);
		TextView timeView = (TextView) row.findViewById(R.id.time);
		View badgeView = row.findViewById(R.id.notice_pop);
		ImageView imageView = (ImageView) row.findViewById(R.id.header);

		nameView.setText(title);
		contentView.setText(summary);
		timeView.setText(timeOf(message));
		if (badgeView != null) {
			// The badge shows only when is_read is exactly 0; null or any other value hides it.
			boolean unread = message.is_read != null && message.is_read == 0;
			badgeView.setVisibility(unread ? View.VISIBLE : View.GONE);
		}
		if (imageView != null) {
			// With no URL, any pending load on the recycled view is cancelled first, so an earlier
			// row's image cannot land after the default icon is set.
			if (TextUtils.isEmpty(imageUrl)) {
				ImageLoader.getInstance().cancelDisplayTask(imageView);
				imageView.setImageResource(R.drawable.icon);
			} else {
				ImageLoader.getInstance().displayImage(imageUrl, imageView,
						DisplayOptions.optionsForPlaceholder(R.drawable.icon));
			}
		}
	}

	/**
	 * 行点击交给 listener.onMessageClick；长按先交给 listener.onMessageLongClick，
	 * 再交给列表上登记的 OnItemLongClickListener（行自身消费了触摸，列表收不到长按）。
	 */
	static void wireClicks(View row, final ViewGroup parent, final Message message,
			final MessageActionListener listener) {
		// Each bind replaces both handlers, so a click always refers to the message currently
		// shown in the row.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onMessageClick(message);
				}
			}
		});
		row.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (listener != null) {
					listener.onMessageLongClick(message);
				}
				if (parent instanceof AdapterView) {
					AdapterView<?> adapterView = (AdapterView<?>) parent;
					AdapterView.OnItemLongClickListener itemLongClick = adapterView.getOnItemLongClickListener();
					if (itemLongClick != null) {
						// Position and id come from the list itself, so they match what the list
						// would pass to its own item listener. An invalid position skips the list
						// listener.
						int position = adapterView.getPositionForView(v);
						if (position != AdapterView.INVALID_POSITION) {
							return itemLongClick.onItemLongClick(adapterView, v, position,
									adapterView.getItemIdAtPosition(position));
						}
					}
				}
				// True consumes the long press; false lets normal handling continue. When the list
				// listener runs, its own result is returned instead.
				return listener != null;
			}
		});
	}
}
