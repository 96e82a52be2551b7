/*
 * Lists messages sent by a school account, showing content, formatted send time and an unread
 * badge when isRead is 0. The avatar and title views are hidden. setMessages replaces the list
 * without notifying, so the caller must call notifyDataSetChanged.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.SnSendmessagelog;
import com.ralnodor.hdketang.util.DateUtil2;

import java.util.ArrayList;
import java.util.List;

/**
 * 校园号发来的消息列表（R.layout.item_chatlist）：消息内容和发送时间，未读的显示标记。
 */
public class SchoolNoMessageAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	/**
	 * Never null: setMessages substitutes an empty list for null.
	 */
	private List<SnSendmessagelog> messages = new ArrayList<SnSendmessagelog>();

	public SchoolNoMessageAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	public void setMessages(List<SnSendmessagelog> list) {
		this.messages = list != null ? list : new ArrayList<SnSendmessagelog>();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_chatlist, parent, false);
		}
		SnSendmessagelog message = messages.get(position);
		// The shared layout's avatar and title are hidden on every bind; this adapter never shows
		// them.
		convertView.findViewById(R.id.header).setVisibility(View.GONE);
		convertView.findViewById(R.id.name).setVisibility(View.GONE);
		((TextView) convertView.findViewById(R.id.chat)).setText(message.getContent());
		((TextView) convertView.findViewById(R.id.time)).setText(
				DateUtil2.formatDate(message.getCreateTime(), "yyyy-MM-dd HH:mm"));
		View badge = convertView.findViewById(R.id.notice_pop);
		if (badge != null) {
			Integer read = message.getIsRead();
			// Only isRead exactly 0 shows the badge; null or any other value hides it.
			badge.setVisibility(read != null && read == 0 ? View.VISIBLE : View.GONE);
		}
		return convertView;
	}
}
