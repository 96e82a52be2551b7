package com.valrivel.common.widget.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A page holder for JazzyViewPager: shows its page and, while the pager is being swiped, a thin
 * outline around it (JazzyViewPager sets the outline's opacity).
 */
public class OutlineContainer extends FrameLayout {

	private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float outlineAlpha = 0f;

	public OutlineContainer(Context context) {
		this(context, null);
	}

	public OutlineContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		outlinePaint.setColor(0xFFFFFFFF);
	}

	/** Opacity of the outline, 0 (hidden) to 1. */
	public void setOutlineAlpha(float alpha) {
		float value = Math.max(0f, Math.min(1f, alpha));
		if (value != outlineAlpha) {
			outlineAlpha = value;
			invalidate();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (outlineAlpha > 0f) {
			float inset = outlinePaint.getStrokeWidth() / 2f;
			outlinePaint.setAlpha((int) (255 * outlineAlpha));
			canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, outlinePaint);
		}
	}
}
