/*
 * Infers soft-keyboard visibility from this layout's bottom edge, which moves up when an
 * adjustResize window makes room for the keyboard. onLayout records the largest bottom seen and
 * compares each new layout against it. notifyState passes the resulting state code to the single
 * listener, if one is set.
 */
package com.ralnodor.hdketang.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 根据自身高度变化判断软键盘弹出/收起的布局（窗口需 adjustResize）。
 * 第一次布局报告 {@link #KEYBOARD_STATE_INIT}；高度比记录的最大高度小时报告
 * {@link #KEYBOARD_STATE_SHOW}；之后恢复到最大高度时报告 {@link #KEYBOARD_STATE_HIDE}。
 */
public class KeyboardLayout extends LinearLayout {

	public static final int KEYBOARD_STATE_SHOW = -3;
	public static final int KEYBOARD_STATE_HIDE = -2;
	public static final int KEYBOARD_STATE_INIT = -1;

	private boolean hasInit;
	private boolean hasKeyboard;
	/**
	 * Largest bottom coordinate seen so far; a layout whose bottom is above this value counts as
	 * the keyboard being shown.
	 */
	private int maxBottom;
	private OnKbdStateListener listener;

	public KeyboardLayout(Context context) {
		super(context);
	}

	public KeyboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnkbdStateListener(OnKbdStateListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!hasInit) {
			hasInit = true;
			maxBottom = b;
			notifyState(KEYBOARD_STATE_INIT);
			return;
		}
		maxBottom = Math.max(maxBottom, b);
		// Example: the first layout with b=1920 reports INIT; b=1100 then reports SHOW once; b
		// back at 1920 reports HIDE. hasKeyboard keeps repeated layouts at the same height from
		// reporting twice.
		if (maxBottom > b) {
			if (!hasKeyboard) {
				hasKeyboard = true;
				notifyState(KEYBOARD_STATE_SHOW);
			}
		} else if (hasKeyboard) {
			hasKeyboard = false;
			notifyState(KEYBOARD_STATE_HIDE);
		}
	}

	private void notifyState(int state) {
		if (listener != null) {
			listener.onKeyboardStateChanged(state);
		}
	}

	public interface OnKbdStateListener {
		void onKeyboardStateChanged(int state);
	}
}
