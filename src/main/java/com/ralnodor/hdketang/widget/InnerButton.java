/*
 * Keeps a press on the button from being taken over by a scrolling parent for as long as the
 * finger is down.
 */
package com.ralnodor.hdketang.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * 放在可滚动容器内的按钮：按下时请求父容器不要拦截触摸事件，避免按住（如录音）时被滚动打断。
 */
public class InnerButton extends Button {

	public InnerButton(Context context) {
		super(context);
	}

	public InnerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InnerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (getParent() != null) {
					// From here until the finger lifts, ancestors do not intercept, so a
					// hold-to-record press is not turned into a scroll.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (getParent() != null) {
					// Gives interception back once the gesture ends, so the parent scrolls
					// normally again.
					getParent().requestDisallowInterceptTouchEvent(false);
				}
				break;
			default:
				break;
		}
		return super.onTouchEvent(event);
	}
}
