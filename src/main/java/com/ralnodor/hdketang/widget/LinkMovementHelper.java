/*
 * Touch handling for link text that consumes only DOWN and UP events landing on a ClickableSpan,
 * so touches elsewhere fall through to the parent. getInstance hands out one shared instance.
 */
package com.ralnodor.hdketang.widget;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 只处理落在链接上的触摸的 LinkMovementMethod：点到链接时打开链接，点在其它位置时不消费事件，
 * 这样列表项的点击与长按仍然有效。
 */
public class LinkMovementHelper extends LinkMovementMethod {

	private static LinkMovementHelper instance;

	public static LinkMovementHelper getInstance() {
		if (instance == null) {
			instance = new LinkMovementHelper();
		}
		return instance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();
		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
			return false;
		}
		// Converts the touch point into layout coordinates by removing padding and adding the
		// current scroll, so the line and character-offset lookups match what is drawn.
		int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
		int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
		Layout layout = widget.getLayout();
		if (layout == null) {
			return false;
		}
		int line = layout.getLineForVertical(y);
		int offset = layout.getOffsetForHorizontal(line, x);
		ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
		// No link here: clear any highlight left from a DOWN and return false so the list item can
		// handle the click or long press.
		if (links.length == 0) {
			Selection.removeSelection(buffer);
			return false;
		}
		// DOWN only highlights the first span under the finger; the link opens on UP.
		if (action == MotionEvent.ACTION_UP) {
			links[0].onClick(widget);
		} else {
			Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
		}
		return true;
	}
}
