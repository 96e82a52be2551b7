/*
 * Shows a small popup to the left of an anchor view with like and comment actions for one Topic,
 * and reports taps to a LikeCommentListener. show() inflates the content and sizes the window from
 * a dimension resource. It places the window using the anchor's on-screen rectangle. A like tap
 * flips the stored liked flag and reports the new value. A comment tap reports the anchor, the
 * topic and the list position given to the constructor.
 */
package com.ralnodor.hdketang.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.listener.LikeCommentListener;
import com.ralnodor.hdketang.entity.Topic;

public class LikeCommentPopup {

	private Topic topic;

	private boolean liked;
	int offsetY = 0;

	private int position;

	private View anchor;

	public LikeCommentPopup(View anchor, Topic topic, boolean liked, int position) {
		this.liked = liked;
		this.topic = topic;
		this.position = position;
		this.anchor = anchor;
	}

	@SuppressLint("ResourceAsColor")
	private View createContentView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.pop_bjq_float, null);
		TextView tvLike = (TextView) contentView.findViewById(R.id.tv_like);
		TextView tvComment = (TextView) contentView
				.findViewById(R.id.tv_comment);
		tvLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
				// The flag is toggled before notifying, so a topic shown as not liked reports
				// liked=true. The new value lives only in this popup instance.
				liked = !liked;
				if (listener != null) {
					listener.onLikeClick(view, topic, liked);
				}
				dismiss();
			}
		});

		tvComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
				if (listener != null) {
					// anchor is the view the popup was placed against; view is the tapped comment
					// label.
					listener.onCommentClick(anchor, view, topic, position);
				}
			}
		});
		return contentView;
	}

	PopupWindow popupWindow;

	/**
	 * Returns the view's bounds in screen coordinates, or null when v is null or
	 * getLocationOnScreen throws. For example, a 40x30 view at (300,500) gives left 300, top 500,
	 * right 340, bottom 530.
	 */
	public Rect getLocationRect(View v) {
		int[] location = new int[2];
		Rect rect = null;
		if (v != null) {
			try {
				v.getLocationOnScreen(location);
			} catch (NullPointerException ex) {
				return rect;
			}
			rect = new Rect();
			rect.left = location[0];
			rect.top = location[1];
			rect.right = rect.left + v.getWidth();
			rect.bottom = rect.top + v.getHeight();
		}
		return rect;
	}

	/**
	 * 关闭弹出框
	 */
	public void dismiss() {
		// Does nothing when the popup was never shown or is already closed.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	/**
	 * 在 parent 左侧显示点赞/评论弹框
	 */
	public void show(View parent, Context context) {
		View view = createContentView(context);
		int pupopWidth = context.getResources().getDimensionPixelOffset(
				R.dimen.popupWindow_width);
		popupWindow = new PopupWindow(view, pupopWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		popupWindow.setAnimationStyle(R.style.AnimationPreview);
		// 设置PopupWindow外部区域是否可触摸
		// 如果该PopupWindow的背景背景不为空
		// 而且该PopupWindow是可以获取焦点的
		// (也就是popupwindow.setFocusable(true);)
		// 那么该PopupWindow会拦截这个touch事件
		// 从而导致外部区域无法接收触摸事件
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// Color.alpha(128) takes the top byte of 128, which is 0, so the drawable is fully
		// transparent. It is still a non-null background.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.alpha(128)));
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		int margin = (int) context.getResources().getDimension(
				R.dimen.popupWindow_margin);
		// parent must be non-null and attached here, because rect is dereferenced two lines below.
		Rect rect = getLocationRect(parent);
		int h = parent.getHeight();
		int w = parent.getWidth();
		// Places the popup's right edge a margin away from the anchor's left edge. With left 600,
		// width 300 and margin 10, x = 290. y is the anchor's top.
		int x = rect.left - pupopWidth - margin;
		popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, rect.top);
	}

	private LikeCommentListener listener;

	public void setListener(LikeCommentListener listener) {
		this.listener = listener;
	}

}
