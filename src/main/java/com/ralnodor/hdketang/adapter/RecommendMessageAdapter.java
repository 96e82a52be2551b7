/*
 * Lists expert-recommended resources in the shared row: an image, a title, and a second line built
 * from subject and version. bindRecommend is static so SystemRecommendAdapter can reuse the same
 * binding. Clicks are not wired here and are left to the list's item listener.
 */
package com.ralnodor.hdketang.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.ralnodor.hdketang.entity.Message;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

/**
 * 专家推荐某一分类下的资源列表：每行显示资源图片、标题、学科/版本和时间。
 * 点击由列表的 OnItemClickListener 处理。
 */
public class RecommendMessageAdapter extends BaseListAdapter<Message> {

	public RecommendMessageAdapter(Activity activity, List<Message> list) {
		super(activity, list);
	}

	/** 推荐资源的第二行：学科、版本，没有时为摘要 */
	static String recommendSummary(Message message) {
		Message.Detail detail = message.getDetail();
		if (detail != null) {
			StringBuilder sb = new StringBuilder();
			if (!TextUtils.isEmpty(detail.getSubjectText())) {
				sb.append(detail.getSubjectText());
			}
			if (!TextUtils.isEmpty(detail.getVersionText())) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(detail.getVersionText());
			}
			if (sb.length() > 0) {
				return sb.toString();
			}
			if (!TextUtils.isEmpty(detail.getContent())) {
				return detail.getContent();
			}
		}
		// Reached when detail is null or none of its fields has text; summaryOf then parses the
		// message and picks notify text or body.
		return MessageRowBinder.summaryOf(message);
	}

	static void bindRecommend(View row, Message message) {
		// parseContent 同时设置 detail
		message.parseContent();
		Message.Detail detail = message.getDetail();
		// The detail's own image is preferred, with the message thumbnail as a fallback.
		String image = detail != null ? detail.getImage_url() : null;
		if (TextUtils.isEmpty(image)) {
			image = message.getThumb_image_url();
		}
		// titleOf runs after parseContent, so the detail title is available to it.
		MessageRowBinder.bind(row, message, MessageRowBinder.titleOf(message), recommendSummary(message), image);
	}

	@Override
	protected View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = MessageRowBinder.inflate(mInflater, parent);
		}
		bindRecommend(convertView, getItem(position));
		return convertView;
	}
}
