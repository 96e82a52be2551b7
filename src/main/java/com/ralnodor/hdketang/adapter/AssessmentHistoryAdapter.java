/*
 * List adapter for assessment feedback records. It reuses the notice-history row layout, hides
 * that layout's subject, enter and left-picture views, and fills in the title, the reformatted
 * time and the feedback text. When a message has attachments, a per-row AttachmentAdapter fills
 * the media grid. Clicks on an attachment's image or audio button are forwarded to the
 * ItemActionListener together with the row view.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.listener.ItemActionListener;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.util.DateUtil2;
import com.valrivel.common.adapter.BaseListAdapter;

import org.json.JSONObject;

import java.util.List;

/**
 * 测评反馈记录（R.layout.item_notices_history）：标题、时间、反馈内容和附件（图片/语音）。
 * 点击附件时回调 {@code onItemAction(行, 被点击的视图, 附件序号, 附件)}。
 */
public class AssessmentHistoryAdapter extends BaseListAdapter<Message> {

	private final ItemActionListener listener;

	public AssessmentHistoryAdapter(Context context, List<Message> list, ItemActionListener listener) {
		super(context, list);
		this.listener = listener;
	}

	/** 正文：JSON 内容中的 content 字段；不是 JSON 时为原文 */
	static String textOf(Message message) {
		String content = message.getContent();
		if (content == null) {
			return "";
		}
		try {
			// For example, {"content":"good"} gives "good". JSON without a content field gives "".
			// Plain text such as "good" does not parse as JSON, so it is returned unchanged.
			JSONObject obj = new JSONObject(content);
			return obj.optString("content", "");
		} catch (Exception e) {
			return content;
		}
	}

	@Override
	protected View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_notices_history, parent, false);
		}
		// Kept final so the click listener below can pass the whole row to the listener.
		final View row = convertView;
		Message message = getItem(position);
		// These views belong to the shared layout and are hidden on every bind.
		hide(convertView, R.id.subject);
		hide(convertView, R.id.jinru);
		hide(convertView, R.id.leftpic);
		((TextView) convertView.findViewById(R.id.tv_sender_name)).setText(MessageRowBinder.titleOf(message));
		((TextView) convertView.findViewById(R.id.tv_sendtime)).setText(DateUtil2.formatDate(
				DateUtil2.parseDate(message.getCreated_at(), "yyyy-MM-dd HH:mm"), "yyyy年MM月dd日 HH:mm"));
		((TextView) convertView.findViewById(R.id.tv_text)).setText(textOf(message));

		GridView media = (GridView) convertView.findViewById(R.id.gv_media);
		List<AttachDescription> attachments = message.getAttach_list();
		if (attachments != null && !attachments.isEmpty()) {
			media.setVisibility(View.VISIBLE);
			// A new attachment adapter is built on every bind, so the grid always matches this
			// row's message.
			AttachmentAdapter attachmentAdapter = new AttachmentAdapter(mContext, message, attachments);
			OnInternalClickListener clickListener = new OnInternalClickListener() {
				@Override
				public void OnInternalClick(View contentView, View itemView, Integer index, Object values) {
					if (listener != null) {
						listener.onItemAction(row, itemView, index, values);
					}
				}
			};
			// Image and audio buttons share one listener, which passes the attachment index and
			// value to onItemAction.
			attachmentAdapter.setOnInViewClickListener(R.id.iv_send_notice_img, clickListener);
			attachmentAdapter.setOnInViewClickListener(R.id.ib_send_notice_audio, clickListener);
			media.setAdapter(attachmentAdapter);
		} else {
			// Rows without attachments hide the grid, so a recycled row does not show the previous
			// message's media.
			media.setVisibility(View.GONE);
		}
		return convertView;
	}

	private static void hide(View row, int id) {
		View v = row.findViewById(id);
		// The lookup result is null-checked, so a layout without one of these views is tolerated.
		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}
}
