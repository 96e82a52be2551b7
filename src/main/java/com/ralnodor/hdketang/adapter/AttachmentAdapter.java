/*
 * Fills a grid of attachment cells. Each cell holds both an image view and an audio button, and
 * bindView shows only one of them, chosen per item: the isAdd placeholder shows a plus icon, audio
 * shows the button, pictures load through ImageLoader, and any other file shows a generic icon.
 * The constructor used decides the extras: with a ScrollView, adding an item scrolls it to the
 * bottom; with a Message, every cell view is tagged with that message. addAndScrollToBottom keeps
 * a trailing placeholder last.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.widget.NineGridlayout;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

/**
 * 附件网格适配器：图片显示缩略图（R.id.iv_send_notice_img），音频显示语音按钮
 * （R.id.ib_send_notice_audio），isAdd 的占位项显示“+”格子（同样是 iv_send_notice_img，由点击方判断 isAdd）。
 * <p>
 * 带 ScrollView 构造时，新增附件后把该 ScrollView 滚动到底部，使新附件可见。
 */
public class AttachmentAdapter extends BaseListAdapter<AttachDescription> {

	/**
	 * Null unless the ScrollView constructor was used; addAndScrollToBottom checks it before
	 * scrolling.
	 */
	private final ScrollView scrollView;
	/**
	 * Null unless the Message constructor was used, and bindView then skips tagging.
	 */
	private final Message message;
	private final ImageLoader imageLoader;

	public AttachmentAdapter(Context context, List<AttachDescription> list) {
		this(context, list, (ScrollView) null);
	}

	public AttachmentAdapter(Context context, List<AttachDescription> list, ScrollView scrollView) {
		super(context, list);
		this.scrollView = scrollView;
		this.message = null;
		this.imageLoader = ImageLoader.getInstance();
	}

	/**
	 * 消息中的附件：每个附件视图以 R.id.gv_media 为 key 带上所属消息，长按时（如分享）可取回。
	 */
	public AttachmentAdapter(Context context, Message message, List<AttachDescription> list) {
		super(context, list);
		this.scrollView = null;
		this.message = message;
		this.imageLoader = ImageLoader.getInstance();
	}

	/**
	 * 添加一个附件（有“+”占位项时插在它前面），并滚动到底部。
	 */
	public void addAndScrollToBottom(AttachDescription attach) {
		int index = list.size();
		// Only the last item is checked: with [pic, pic, add], index becomes 2 and the result is
		// [pic, pic, new, add]; an empty list, or one without a trailing placeholder, just
		// appends.
		if (index > 0 && list.get(index - 1).isAdd) {
			index--;
		}
		list.add(index, attach);
		notifyDataSetChanged();
		if (scrollView != null) {
			// The scroll is posted rather than run at once so that it happens after the refreshed
			// grid can lay out the new item; scrolling right away would use the old content
			// height.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(View.FOCUS_DOWN);
				}
			});
		}
	}

	/** 删除第 position 个附件 */
	public void remove(int position) {
		if (position >= 0 && position < list.size()) {
			list.remove(position);
			notifyDataSetChanged();
		}
	}

	@Override
	protected View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = createItemView();
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_send_notice_img);
		ImageButton audioButton = (ImageButton) convertView.findViewById(R.id.ib_send_notice_audio);
		AttachDescription attach = getItem(position);
		if (attach.isAdd) {
			imageView.setVisibility(View.VISIBLE);
			audioButton.setVisibility(View.GONE);
			// Cancelling any pending load for this reused view stops a late picture from replacing
			// the local icon set next.
			imageLoader.cancelDisplayTask(imageView);
			// The scale type is set in every image branch because recycled views keep the previous
			// row's setting.
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setImageResource(android.R.drawable.ic_input_add);
		} else if (attach.isAudio()) {
			imageView.setVisibility(View.GONE);
			audioButton.setVisibility(View.VISIBLE);
		} else if (attach.isPic()) {
			imageView.setVisibility(View.VISIBLE);
			audioButton.setVisibility(View.GONE);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageLoader.displayImage(NineGridlayout.imageUri(attach), imageView,
					DisplayOptions.optionsForPlaceholder(R.drawable.download_image_icon));
		} else {
			// 其它文件：显示文件图标
			imageView.setVisibility(View.VISIBLE);
			audioButton.setVisibility(View.GONE);
			imageLoader.cancelDisplayTask(imageView);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setImageResource(R.drawable.download_image_icon);
		}
		// Tags are only written, never cleared, which holds up because each adapter carries at
		// most one message, so a reused cell gets the same value again.
		if (message != null) {
			imageView.setTag(R.id.gv_media, message);
			audioButton.setTag(R.id.gv_media, message);
		}
		return convertView;
	}

	private View createItemView() {
		FrameLayout root = new FrameLayout(mContext);
		int padding = dp(3);
		root.setPadding(padding, padding, padding, padding);

		NineGridlayout.SquareImageView imageView = new NineGridlayout.SquareImageView(mContext);
		imageView.setId(R.id.iv_send_notice_img);
		root.addView(imageView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		ImageButton audioButton = new ImageButton(mContext);
		audioButton.setId(R.id.ib_send_notice_audio);
		audioButton.setImageResource(R.drawable.voice_play_notice);
		audioButton.setBackgroundResource(android.R.color.transparent);
		// Making the button non-focusable lets clicks on the cell reach the grid instead of
		// stopping at the button.
		audioButton.setFocusable(false);
		root.addView(audioButton, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		return root;
	}

	private int dp(int value) {
		// Same rounding as in the other adapters: at density 2.0, dp(3) is 6.5 truncated to 6
		// pixels of padding.
		return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
	}
}
