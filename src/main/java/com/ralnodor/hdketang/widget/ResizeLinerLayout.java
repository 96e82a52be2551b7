/*
 * LinearLayout that reports each size change after the first to one listener, passing the new
 * height and its difference from the old height.
 */
package com.ralnodor.hdketang.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 尺寸变化时通知监听者的 LinearLayout，用于软键盘弹出时滚动列表。
 * 回调参数为 (新高度, 新高度 - 旧高度)：键盘弹出时第二个参数为较大的负数。
 */
public class ResizeLinerLayout extends LinearLayout {

	private OnResizeListener listener;

	public ResizeLinerLayout(Context context) {
		super(context);
	}

	public ResizeLinerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// 第一次布局（旧高度为 0）不是键盘引起的
		if (listener != null && oldh != 0) {
			// Example: shrinking from 1800 to 1000 reports (1000, -800); growing back reports
			// (1800, 800).
			listener.onResize(h, h - oldh);
		}
	}

	public interface OnResizeListener {
		void onResize(int newHeight, int heightDiff);
	}
}
