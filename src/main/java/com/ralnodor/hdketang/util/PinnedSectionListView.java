/*
 * Draws the header row of the section that the list's top belongs to over the list's top edge,
 * using a view that the adapter builds for that position. Each scroll callback runs
 * updatePinnedView. It finds that header, rebuilds the view only when the section changes, and
 * works out how far the next header pushes it up. dispatchDraw then paints it with an optional
 * shadow, and dispatchTouchEvent turns taps on it into item clicks. pinnedView, pinnedPosition and
 * translateY are the shared state, and clearPinned resets them.
 */
package com.ralnodor.hdketang.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 分组标题悬停的列表：滚动时，当前可见内容所属的分组标题行（适配器 isPinnedType 为真的行）
 * 画在列表顶部；下一个分组标题到达时把它顶上去。点击悬停标题等同点击该标题行。
 */
public class PinnedSectionListView extends ListView {

    /**
     * 适配器声明哪种 view type 是分组标题
     */
    public interface PinnedSectionAdapter {
        boolean isPinnedType(int viewType);
    }

    /**
     * The caller's listener. The list keeps its own scrollListener on the super class and forwards
     * each callback here.
     */
    private OnScrollListener delegateScrollListener;
    private boolean useZhuLiu = true;
    private boolean shadowVisible = true;
    private final GradientDrawable shadow;
    private final int shadowHeight;

    /** 当前悬停的标题 */
    private View pinnedView;
    /**
     * Adapter position of the pinned header, or -1 when there is none. Together with
     * pinnedViewType it decides whether the old view can be reused.
     */
    private int pinnedPosition = -1;
    private int pinnedViewType = -1;
    /**
     * Zero or negative: the number of pixels by which the next header pushes the pinned one up.
     */
    private int translateY;
    private boolean touchOnPinned;

    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (delegateScrollListener != null) {
                delegateScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (delegateScrollListener != null) {
                delegateScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            updatePinnedView(firstVisibleItem, visibleItemCount);
        }
    };

    public PinnedSectionListView(Context context) {
        this(context, null);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x40000000, 0x00000000});
        // 4 dp in pixels, rounded; for example, density 1.5 gives 6.5, so 6 px.
        shadowHeight = (int) (4 * context.getResources().getDisplayMetrics().density + 0.5f);
        // Installed on super directly, because this class's setOnScrollListener only stores a
        // delegate.
        super.setOnScrollListener(scrollListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        delegateScrollListener = listener;
    }

    /**
     * 是否显示悬停标题下方的阴影
     */
    public void setShadowVisible(boolean visible) {
        shadowVisible = visible;
        invalidate();
    }

    /**
     * 是否悬停分组标题（联系人分组展开时开启，收起时关闭）
     */
    public void setUseZhuLiu(boolean use) {
        useZhuLiu = use;
        if (!use) {
            clearPinned();
        } else {
            updatePinnedView(getFirstVisiblePosition(), getChildCount());
        }
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        clearPinned();
        super.setAdapter(adapter);
    }

    private void clearPinned() {
        pinnedView = null;
        pinnedPosition = -1;
        translateY = 0;
    }

    private boolean isPinned(ListAdapter adapter, int position) {
        // An adapter that does not implement PinnedSectionAdapter has no headers, so nothing is
        // pinned with it.
        if (!(adapter instanceof PinnedSectionAdapter) || position < 0 || position >= adapter.getCount()) {
            return false;
        }
        return ((PinnedSectionAdapter) adapter).isPinnedType(adapter.getItemViewType(position));
    }

    private void updatePinnedView(int firstVisibleItem, int visibleItemCount) {
        ListAdapter adapter = getAdapter();
        if (!useZhuLiu || adapter == null || adapter.getCount() == 0 || visibleItemCount == 0) {
            clearPinned();
            return;
        }
        int section = -1;
        // Walks back from the first visible row to the nearest header at or above it; for example,
        // headers at 0 and 5 with row 7 first visible give section 5.
        for (int i = firstVisibleItem; i >= 0; i--) {
            if (isPinned(adapter, i)) {
                section = i;
                break;
            }
        }
        if (section < 0) {
            clearPinned();
            return;
        }
        // the header row itself is at the very top: nothing to pin over it
        View first = getChildAt(0);
        // The header is itself the first visible row and its top is not above the padding, so it
        // is fully shown in place.
        if (section == firstVisibleItem && first != null && first.getTop() >= getPaddingTop()) {
            clearPinned();
            return;
        }
        // Rebuilds only when the section changes, so scrolling within one section reuses the
        // measured view.
        if (section != pinnedPosition || pinnedView == null) {
            int viewType = adapter.getItemViewType(section);
            View recycled = viewType == pinnedViewType ? pinnedView : null;
            View view = adapter.getView(section, recycled, this);
            // The width is exactly the list's content width and the height is left unspecified, so
            // the row takes its natural height. It is laid out at 0,0 because dispatchDraw
            // translates the canvas to place it.
            int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, heightSpec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            pinnedView = view;
            pinnedPosition = section;
            pinnedViewType = viewType;
        }
        // the next header pushes the pinned one up
        translateY = 0;
        int pinnedHeight = pinnedView.getHeight();
        // Starts at 1 because child 0 is the row under the pinned header, and only the first
        // header after the pinned one counts. Example: pinned height 40, padding 0 and next header
        // top 25 give translateY -15. With a top of 40 or more it stays 0.
        for (int i = 1; i < visibleItemCount; i++) {
            int position = firstVisibleItem + i;
            if (position > pinnedPosition && isPinned(adapter, position)) {
                View next = getChildAt(i);
                if (next != null && next.getTop() < pinnedHeight + getPaddingTop()) {
                    translateY = next.getTop() - pinnedHeight - getPaddingTop();
                }
                break;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedView == null || !useZhuLiu) {
            return;
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        canvas.save();
        // The clip starts at the padding top, so the part that a negative translateY pushes above
        // it is not drawn. The clip also takes in the shadow strip when the shadow is shown.
        canvas.clipRect(left, top, left + pinnedView.getWidth(), top + pinnedView.getHeight() + (shadowVisible ? shadowHeight : 0));
        canvas.translate(left, top + translateY);
        drawChild(canvas, pinnedView, getDrawingTime());
        if (shadowVisible) {
            shadow.setBounds(0, pinnedView.getHeight(), pinnedView.getWidth(), pinnedView.getHeight() + shadowHeight);
            shadow.draw(canvas);
        }
        canvas.restore();
    }

    private boolean isInPinned(float x, float y) {
        // The hit area is the part of the header still visible; for example, height 40 with
        // translateY -15 leaves 25 px.
        return pinnedView != null && useZhuLiu
                && y >= getPaddingTop() && y <= getPaddingTop() + translateY + pinnedView.getHeight()
                && x >= getPaddingLeft() && x <= getPaddingLeft() + pinnedView.getWidth();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Consuming ACTION_DOWN makes the rest of the gesture come here, so the rows beneath never
        // see it.
        if (action == MotionEvent.ACTION_DOWN && isInPinned(ev.getX(), ev.getY())) {
            touchOnPinned = true;
            return true;
        }
        if (touchOnPinned) {
            if (action == MotionEvent.ACTION_UP) {
                touchOnPinned = false;
                if (isInPinned(ev.getX(), ev.getY()) && pinnedPosition >= 0) {
                    // Counts only if the finger lifts inside the header. It goes to the item click
                    // listener with the header's position and id, the same as tapping that row.
                    performItemClick(pinnedView, pinnedPosition, getAdapter().getItemId(pinnedPosition));
                }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                touchOnPinned = false;
            }
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
