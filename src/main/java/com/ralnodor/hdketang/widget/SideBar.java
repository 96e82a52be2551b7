/*
 * Vertical index strip that draws its letters evenly spaced and turns touch positions into letter
 * positions. dispatchTouchEvent maps each event's y through letterIndexAt, highlights the letter
 * and notifies the listener only when the position changes. reset clears the highlight and
 * background on release. choose is shared between drawing and touch handling.
 */
package com.ralnodor.hdketang.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 通讯录右侧的字母索引条。手指按下或滑过某个字母时回调 {@link OnLetterChangedListener}，
 * 参数为字母及其在索引条中的位置。默认字母为 “↑”、A-Z、“#”，也可由 {@link #setIndexLetters} 指定。
 */
public class SideBar extends View {

	/**
	 * 28 entries, so by default each letter gets one twenty-eighth of the height.
	 */
	private static final String[] DEFAULT_LETTERS = {"↑", "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

	private final List<String> letters = new ArrayList<String>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnLetterChangedListener listener;
	/** 当前按下的字母位置，-1 表示没有 */
	private int choose = -1;

	public SideBar(Context context) {
		super(context);
		init();
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		for (String s : DEFAULT_LETTERS) {
			letters.add(s);
		}
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnLetterChangedListener listener) {
		this.listener = listener;
	}

	/** 指定索引字母（为空时恢复默认字母） */
	public void setIndexLetters(LinkedList<String> indexLetters) {
		letters.clear();
		if (indexLetters == null || indexLetters.isEmpty()) {
			for (String s : DEFAULT_LETTERS) {
				letters.add(s);
			}
		} else {
			letters.addAll(indexLetters);
		}
		choose = -1;
		invalidate();
	}

	/** 清除按下状态 */
	public void reset() {
		choose = -1;
		setBackgroundColor(Color.TRANSPARENT);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = letters.size();
		if (count == 0) {
			return;
		}
		int width = getWidth();
		float singleHeight = (float) getHeight() / count;
		// Text fills 80% of a slot or 80% of the width, whichever is smaller, so letters neither
		// overlap nor overflow sideways.
		paint.setTextSize(Math.min(singleHeight * 0.8f, width * 0.8f));
		for (int i = 0; i < count; i++) {
			paint.setColor(i == choose ? Color.parseColor("#3399ff") : Color.parseColor("#666666"));
			// Centres the text vertically in its slot. Ascent is negative, so subtracting half of
			// descent plus ascent moves the baseline down from the slot centre.
			float y = singleHeight * i + singleHeight / 2 - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(letters.get(i), width / 2f, y, paint);
		}
	}

	/** 纵坐标 y 对应的字母位置（超出范围时取两端） */
	int letterIndexAt(float y) {
		int count = letters.size();
		if (count == 0 || getHeight() <= 0) {
			return -1;
		}
		// Example: height 560 with 28 letters and y = 100 gives 100 / 560 * 28 = 5, the sixth
		// letter (E in the default set). Touches above or below the strip clamp to the first or
		// last letter.
		int index = (int) (y / getHeight() * count);
		if (index < 0) {
			index = 0;
		} else if (index >= count) {
			index = count - 1;
		}
		return index;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int index = letterIndexAt(event.getY());
		switch (action) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				reset();
				break;
			default:
				setBackgroundColor(Color.parseColor("#22000000"));
				// Skipping an unchanged index keeps a slide within one letter from firing the
				// listener repeatedly.
				if (index != -1 && index != choose) {
					choose = index;
					if (listener != null) {
						listener.onLetterChanged(letters.get(index), index);
					}
					invalidate();
				}
				break;
		}
		// Always consumes the event, so the rest of the gesture stays with this view.
		return true;
	}

	public interface OnLetterChangedListener {
		void onLetterChanged(String letter, int position);
	}
}
