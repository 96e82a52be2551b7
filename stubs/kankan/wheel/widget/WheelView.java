/*
 * Stand-in for kankan.wheel.widget.WheelView (android-wheel library), which no registry serves.
 * A working wheel picker: it shows visibleItems items of its adapter with the current one in the
 * middle, scrolls by drag and fling (snapping to an item), may be cyclic, and tells its changing
 * listeners each time the current item changes.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * Shows the adapter's items around the current one, follows drags and flings through a Scroller,
 * and tells changing listeners of each new current item. Unlike the android-wheel WheelView, this
 * stub has no scrolling or clicking listeners and no animated setCurrentItem. It marks the middle
 * with two plain lines and fading items instead of the library's shadow and center drawables.
 */
public class WheelView extends View {

	private static final int DEF_VISIBLE_ITEMS = 5;
	private static final int DEF_ITEM_HEIGHT_DP = 40;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private int visibleItems = DEF_VISIBLE_ITEMS;
	private boolean isCyclic = false;
	private final List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();

	/** Pixels the items are moved from the rest position of the current item (positive = down). */
	private int scrollingOffset = 0;
	private int itemHeight = 0;

	/** Parent used only to inflate item layouts with their layout params. */
	private final LinearLayout itemsParent;
	private final List<View> recycled = new ArrayList<View>();
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	private int lastScrollY;
	private boolean scrolling;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		itemsParent = new LinearLayout(context);
		itemsParent.setOrientation(LinearLayout.VERTICAL);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(false);
		linePaint.setColor(0xFFCCCCCC);
		linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
	}

	// ---------------------------------------------------------------- items

	public void setViewAdapter(WheelViewAdapter adapter) {
		this.viewAdapter = adapter;
		recycled.clear();
		itemHeight = 0;
		scrollingOffset = 0;
		int count = getItemsCount();
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		requestLayout();
		invalidate();
	}

	public WheelViewAdapter getViewAdapter() {
		return viewAdapter;
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	public void setVisibleItems(int count) {
		visibleItems = Math.max(1, count);
		requestLayout();
		invalidate();
	}

	public int getVisibleItems() {
		return visibleItems;
	}

	public void setCyclic(boolean cyclic) {
		isCyclic = cyclic;
		invalidate();
	}

	public boolean isCyclic() {
		return isCyclic;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Makes the item at index the current one (on a cyclic wheel any index is wrapped; otherwise an
	 * index out of range is ignored) and tells the listeners when it changed.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			index = ((index % count) + count) % count;
		}
		scroller.forceFinished(true);
		scrollingOffset = 0;
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			notifyChangingListeners(old, currentItem);
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		changingListeners.remove(listener);
	}

	protected void notifyChangingListeners(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	// ---------------------------------------------------------------- measuring and drawing

	private int getItemHeight() {
		if (itemHeight > 0) {
			return itemHeight;
		}
		int height = 0;
		if (getItemsCount() > 0) {
			View view = viewAdapter.getItem(0, null, itemsParent);
			if (view != null) {
				view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				height = view.getMeasuredHeight();
				recycled.add(view);
			}
		}
		if (height <= 0) {
			height = (int) (DEF_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
		}
		itemHeight = height;
		return itemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
		int width = getSuggestedMinimumWidth();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	/** The adapter index shown at slot distance from the current item, or -1 when there is none. */
	private int indexAt(int distance) {
		int count = getItemsCount();
		if (count == 0) {
			return -1;
		}
		int index = currentItem + distance;
		if (isCyclic) {
			return ((index % count) + count) % count;
		}
		return index >= 0 && index < count ? index : -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		int h = getItemHeight();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int centerTop = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - h) / 2;
		int half = visibleItems / 2 + 1;
		int slot = 0;
		for (int distance = -half; distance <= half; distance++) {
			int index = indexAt(distance);
			if (index < 0) {
				continue;
			}
			View convert = slot < recycled.size() ? recycled.get(slot) : null;
			View view = viewAdapter.getItem(index, convert, itemsParent);
			if (view == null) {
				continue;
			}
			if (slot < recycled.size()) {
				recycled.set(slot, view);
			} else {
				recycled.add(view);
			}
			slot++;
			view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			view.layout(0, 0, width, h);
			int top = centerTop + distance * h + scrollingOffset;
			// items further from the middle are drawn fainter
			float alpha = 1f - Math.min(0.7f, Math.abs(top - centerTop) / (float) (h * (half + 1)));
			canvas.save();
			canvas.translate(getPaddingLeft(), top);
			view.setAlpha(alpha);
			view.draw(canvas);
			canvas.restore();
		}
		canvas.drawLine(0, centerTop, getWidth(), centerTop, linePaint);
		canvas.drawLine(0, centerTop + h, getWidth(), centerTop + h, linePaint);
	}

	// ---------------------------------------------------------------- scrolling

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		gestureDetector.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (!scrolling) {
				justify();
			}
		}
		return true;
	}

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			scroller.forceFinished(true);
			scrolling = false;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			doScroll((int) -distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			int h = getItemHeight();
			lastScrollY = 0;
			int count = getItemsCount();
			int minY = isCyclic ? -Integer.MAX_VALUE / 2 : -(count - 1 - currentItem) * h - scrollingOffset;
			int maxY = isCyclic ? Integer.MAX_VALUE / 2 : currentItem * h - scrollingOffset;
			scroller.fling(0, 0, 0, (int) velocityY, 0, 0, minY, maxY);
			scrolling = true;
			postOnAnimation(flingRunnable);
			return true;
		}
	};

	private final Runnable flingRunnable = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				int y = scroller.getCurrY();
				int delta = y - lastScrollY;
				lastScrollY = y;
				if (delta != 0) {
					doScroll(delta);
				}
				postOnAnimation(this);
			} else if (scrolling) {
				scrolling = false;
				justify();
			}
		}
	};

	/** Moves the items by delta pixels; whole items passed change the current item. */
	private void doScroll(int delta) {
		int h = getItemHeight();
		int count = getItemsCount();
		scrollingOffset += delta;
		int steps = scrollingOffset / h;
		int rest = scrollingOffset % h;
		if (Math.abs(rest) > h / 2) {
			steps += rest > 0 ? 1 : -1;
		}
		// items move down (positive offset) when the wheel goes to earlier items
		int target = currentItem - steps;
		if (isCyclic) {
			target = ((target % count) + count) % count;
		} else if (target < 0) {
			steps = currentItem;
			target = 0;
		} else if (target >= count) {
			steps = currentItem - (count - 1);
			target = count - 1;
		}
		int offset = scrollingOffset - steps * h;
		if (!isCyclic) {
			// no room to move past the first or the last item
			if (target == 0 && offset > 0) {
				offset = 0;
			}
			if (target == count - 1 && offset < 0) {
				offset = 0;
			}
		}
		if (target != currentItem) {
			int old = currentItem;
			currentItem = target;
			scrollingOffset = offset;
			notifyChangingListeners(old, currentItem);
		} else {
			scrollingOffset = offset;
		}
		invalidate();
	}

	/** Brings the current item back to the middle after a drag or fling. */
	private void justify() {
		// The library scrolls the wheel back to the nearest item with an animation, but this stub
		// sets the offset to zero at once, so the items jump into place.
		if (scrollingOffset != 0) {
			scrollingOffset = 0;
			invalidate();
		}
	}
}
