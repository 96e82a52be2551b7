/*
 * Draws a horizontal track with two round thumbs that the user drags to select a subrange. The
 * selection is kept as two fractions of the full range, normMin never above normMax; screen
 * positions and typed values are derived from them only when drawing or reporting. A touch picks a
 * thumb on down and moves it on each move and on up or cancel; every move redraws and reports
 * values converted back to the type of min.
 */
package com.valrivel.lbs.ui.bottombar.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 两个滑块的区间选择条：在 [min, max] 内选一个子区间，拖动时把新的区间报给监听者。
 * 数值类型与构造时给的 min 相同（Integer、Long、Double…）；整数类型取整。
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * 区间改变时调用（拖动中每次移动都会调用）。
     */
    public interface OnRangeChangeListener<T> {
        void onRangeChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * Remembers the boxed type of min so results come back as that type; the max argument's type
     * is not checked.
     */
    private enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE;

        static NumberType of(Number value) {
            if (value instanceof Long) return LONG;
            if (value instanceof Double) return DOUBLE;
            if (value instanceof Integer) return INTEGER;
            if (value instanceof Float) return FLOAT;
            if (value instanceof Short) return SHORT;
            if (value instanceof Byte) return BYTE;
            throw new IllegalArgumentException("unsupported number type " + value.getClass());
        }

        /**
         * Integral types round half up before narrowing; e.g. 33.5 becomes 34 for INTEGER, while
         * FLOAT and DOUBLE keep the fraction.
         */
        Number toNumber(double value) {
            switch (this) {
                case LONG: return Math.round(value);
                case DOUBLE: return value;
                case INTEGER: return (int) Math.round(value);
                case FLOAT: return (float) value;
                case SHORT: return (short) Math.round(value);
                default: return (byte) Math.round(value);
            }
        }
    }

    /**
     * Which thumb the current gesture drags; NONE between gestures and when a down misses both
     * thumbs.
     */
    private static final int NONE = 0, MIN_THUMB = 1, MAX_THUMB = 2;

    private final NumberType numberType;
    private final double absMin;
    private final double absMax;
    /** Selected range as fractions 0..1 of the whole range. */
    private double normMin = 0d;
    private double normMax = 1d;
    private int pressedThumb = NONE;
    private OnRangeChangeListener<T> listener;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF line = new RectF();
    private final float thumbRadius;
    private final float lineHeight;

    public RangeSeekBar(T min, T max, Context context) {
        super(context);
        if (min.doubleValue() >= max.doubleValue()) {
            throw new IllegalArgumentException("min must be below max");
        }
        this.absMin = min.doubleValue();
        this.absMax = max.doubleValue();
        this.numberType = NumberType.of(min);
        this.thumbRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        this.lineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                context.getResources().getDisplayMetrics());
        thumbPaint.setColor(Color.WHITE);
        thumbPaint.setShadowLayer(2f, 0f, 1f, Color.GRAY);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeChangeListener<T> listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    private T getSelectedMinValue() {
        // Linear map from fraction to value; e.g. min 0, max 100 as Integers and normMin 0.333
        // give 33.3, returned as 33.
        return (T) numberType.toNumber(absMin + normMin * (absMax - absMin));
    }

    @SuppressWarnings("unchecked")
    private T getSelectedMaxValue() {
        return (T) numberType.toNumber(absMin + normMax * (absMax - absMin));
    }

    private static double clamp(double value) {
        return Math.max(0d, Math.min(1d, value));
    }

    private float usableWidth() {
        // Length the thumb centers can travel: each end gives up one radius so the thumbs stay
        // inside the padding. E.g. width 300 px, radius 36 px and no padding leave 228 px.
        return getWidth() - 2 * thumbRadius - getPaddingLeft() - getPaddingRight();
    }

    private float toScreenX(double normalized) {
        return (float) (getPaddingLeft() + thumbRadius + normalized * usableWidth());
    }

    private double toNormalizedX(float x) {
        float width = usableWidth();
        // Zero or negative before layout or when the view is narrower than two thumbs; returning 0
        // avoids dividing by it.
        if (width <= 0) {
            return 0d;
        }
        // E.g. with the 228 px track above, x = 150 maps to (150 - 36) / 228 = 0.5; touches past
        // either end clamp to 0 or 1.
        return clamp((x - getPaddingLeft() - thumbRadius) / width);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered width unless unconstrained, else 200 px; height is one thumb diameter
        // plus vertical padding, capped by any offered size.
        int width = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                ? MeasureSpec.getSize(widthMeasureSpec) : 200;
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        // The same rect first spans the whole track for the grey background, then is narrowed to
        // the selected part for the blue bar; thumbs are drawn last so they sit on top.
        line.set(getPaddingLeft() + thumbRadius, centerY - lineHeight / 2,
                getWidth() - getPaddingRight() - thumbRadius, centerY + lineHeight / 2);
        linePaint.setColor(Color.LTGRAY);
        canvas.drawRect(line, linePaint);
        line.left = toScreenX(normMin);
        line.right = toScreenX(normMax);
        linePaint.setColor(Color.rgb(51, 181, 229));
        canvas.drawRect(line, linePaint);
        canvas.drawCircle(toScreenX(normMin), centerY, thumbRadius, thumbPaint);
        canvas.drawCircle(toScreenX(normMax), centerY, thumbRadius, thumbPaint);
    }

    private int thumbAt(float x) {
        float minDistance = Math.abs(x - toScreenX(normMin));
        float maxDistance = Math.abs(x - toScreenX(normMax));
        // A thumb counts as hit within two radii of its center, wider than the circle drawn.
        boolean nearMin = minDistance <= thumbRadius * 2;
        boolean nearMax = maxDistance <= thumbRadius * 2;
        if (nearMin && nearMax) {
            // Overlapping thumbs: pick the one on the side the finger is on, or the max thumb when
            // both sit at the left end.
            if (normMin == normMax) {
                // When both thumbs coincide, a finger right of them drags max and one left of them
                // drags min; at 0 only max can move, so max is chosen there wherever the finger
                // is.
                return x > toScreenX(normMax) || normMax == 0d ? MAX_THUMB : MIN_THUMB;
            }
            return minDistance < maxDistance ? MIN_THUMB : MAX_THUMB;
        }
        if (nearMin) return MIN_THUMB;
        if (nearMax) return MAX_THUMB;
        return NONE;
    }

    private void moveThumb(float x) {
        double value = toNormalizedX(x);
        if (pressedThumb == MIN_THUMB) {
            // Each thumb stops at the other, so dragging min past max leaves both at max's
            // fraction.
            normMin = Math.min(value, normMax);
        } else if (pressedThumb == MAX_THUMB) {
            normMax = Math.max(value, normMin);
        }
        invalidate();
        if (listener != null) {
            // Fires on every call, including the down and the up of a gesture, even when the
            // fraction did not change.
            listener.onRangeChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = thumbAt(event.getX());
                // A down that misses both thumbs is left to View's own handling.
                if (pressedThumb == NONE) {
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture once a thumb is
                    // grabbed.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != NONE) {
                    moveThumb(event.getX());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != NONE) {
                    // Applies the final position before clearing pressedThumb, since moveThumb
                    // changes nothing once it is NONE.
                    moveThumb(event.getX());
                    pressedThumb = NONE;
                    setPressed(false);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
