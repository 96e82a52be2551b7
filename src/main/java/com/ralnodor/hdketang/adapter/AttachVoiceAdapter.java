/*
 * Renders a list of voice attachments as rows built in code rather than from a layout file.
 * createItemView builds each row once with fixed ids, and bindView finds those ids again on every
 * bind to fill in the duration text and reset the icon. The ids set in createItemView and the ones
 * looked up in bindView must stay the same, or bindView gets null views. Adding and removing
 * change the shared list in place and then refresh; addAndScrollToBottom appends and refreshes
 * without scrolling anything itself.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

/**
 * 语音附件列表适配器。每行为一个语音条（R.id.ll_voice_layout），内含播放图标
 * （R.id.ib_voice_anim，播放时由播放器切换为动画）和时长（R.id.tv_voice_time，如 12''）。
 */
public class AttachVoiceAdapter extends BaseListAdapter<AttachDescription> {

	public AttachVoiceAdapter(Context context, List<AttachDescription> list) {
		super(context, list);
	}

	/** 添加一个语音附件到末尾 */
	public void addAndScrollToBottom(AttachDescription attach) {
		list.add(attach);
		notifyDataSetChanged();
	}

	/** 删除第 position 个语音附件 */
	public void remove(int position) {
		// Out-of-range positions, including -1, are ignored rather than throwing.
		if (position >= 0 && position < list.size()) {
			list.remove(position);
			notifyDataSetChanged();
		}
	}

	/** 时长的显示文字：秒数后加 ''，没有时长时为空 */
	private static String formatDuration(String duration) {
		// Null and empty both give an empty label.
		if (TextUtils.isEmpty(duration)) {
			return "";
		}
		String d = duration.trim();
		// Text that already ends in two single quotes or one double quote is returned trimmed and
		// unchanged, so the mark is never doubled: " 12'' " gives "12''", "12\"" stays "12\"", and
		// "12" becomes "12''".
		if (d.endsWith("''") || d.endsWith("\"")) {
			return d;
		}
		return d + "''";
	}

	@Override
	protected View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = createItemView();
		}
		AttachDescription attach = getItem(position);
		TextView timeView = (TextView) convertView.findViewById(R.id.tv_voice_time);
		timeView.setText(formatDuration(attach.getDuration()));
		ImageButton icon = (ImageButton) convertView.findViewById(R.id.ib_voice_anim);
		// The icon is reset to the still image on every bind, so a reused row never keeps whatever
		// image the player left on it.
		icon.setImageResource(R.drawable.sound_con3);
		return convertView;
	}

	private View createItemView() {
		LinearLayout root = new LinearLayout(mContext);
		root.setOrientation(LinearLayout.HORIZONTAL);
		int pad = dp(4);
		root.setPadding(0, pad, 0, pad);

		LinearLayout voiceLayout = new LinearLayout(mContext);
		voiceLayout.setId(R.id.ll_voice_layout);
		voiceLayout.setOrientation(LinearLayout.HORIZONTAL);
		voiceLayout.setGravity(Gravity.CENTER_VERTICAL);
		voiceLayout.setBackgroundResource(R.drawable.voice_play_bg_left);
		voiceLayout.setMinimumWidth(dp(120));
		voiceLayout.setPadding(dp(8), pad, dp(8), pad);

		ImageButton icon = new ImageButton(mContext);
		icon.setId(R.id.ib_voice_anim);
		icon.setBackgroundResource(android.R.color.transparent);
		// 点击由整个语音条处理
		icon.setClickable(false);
		// A focusable button inside a list row would take focus and clicks away from the row, so
		// focus is turned off along with clickability.
		icon.setFocusable(false);
		voiceLayout.addView(icon, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView timeView = new TextView(mContext);
		timeView.setId(R.id.tv_voice_time);
		timeView.setPadding(dp(8), 0, 0, 0);
		voiceLayout.addView(timeView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		root.addView(voiceLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return root;
	}

	private int dp(int value) {
		// Converts dp to pixels, rounding to nearest by adding 0.5 before the cast: at density
		// 1.5, dp(4) is 6.5 truncated to 6 and dp(120) is 180.5 truncated to 180.
		return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
	}
}
