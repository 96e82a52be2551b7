/*
 * Pull-to-refresh container that wraps an expandable list, with a status strip drawn over its top
 * and a paging footer at its end. A ViewDragHelper drags the list down, and each drag position
 * updates pullOffset and the spinner's rotation. onLayout then places the list at dragY and
 * stretches the strip down to pullOffset. On release the list settles back to the top, and if it
 * was pulled far enough a refresh starts; its spin and the later collapse are driven by a Handler
 * that reposts itself every 15 ms. The list's touch handling and scroll direction set canPull and
 * isPulling, which decide when this view intercepts touches. Reaching the last row asks the
 * listener for more and marks the footer as loading.
 */
package com.ralnodor.hdketang.widget.page;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.valrivel.common.utils.DensityUtil;

public class FriendRefreshView extends ViewGroup implements ScrollDirectionListener {
	/**
	 * 下拉时状态栏偏移的最大值
	 */
	private int refreshDistance = 60;
	/**
	 * 加载时占的高度
	 */
	private int loadingHeight = 30;
	/**
	 * 未下拉时的高度
	 */
	private int minPullOffset = -100;
	private int maxPullOffset = 100;
	/**
	 * 从小到大过程的临时变量
	 */
	private int pullOffset = refreshDistance;
	/**
	 * 更多
	 */
	private LoadingFooter footer;
	/**
	 * 状态控制
	 */
	private RefreshState state = RefreshState.NORMAL;
	/**
	 * 列表头部
	 */
	private LoadingHeader header;

	/**
	 * isRefreshing compares against REFRESHING; startRefresh sets it, and finishRefreshing or
	 * notifyLoadMore return it to NORMAL.
	 */
	public static enum RefreshState {
		NORMAL, REFRESHING, DRAGING
	}

	/**
	 * Added as child 0 and the only view the drag helper may capture; its top follows dragY.
	 */
	private ExpandableListView contentView;
	/**
	 * Holds the spinner and the status text; it is laid out from the top down to pullOffset +
	 * statusHeight, so at rest (pullOffset -100) its bottom sits at statusHeight - 100 pixels.
	 */
	private RelativeLayout statusLayout;
	private ImageView progressImage;// 进度条
	/**
	 * Field initializers run after the ViewGroup constructor, so getContext() is already
	 * available; only statusHeight is read, by onLayout.
	 */
	int arrowMargin = DensityUtil.dip2px(getContext(), 30);
	int progressSize = DensityUtil.dip2px(getContext(), 24);
	int statusHeight = DensityUtil.dip2px(getContext(), 24);
	private TextView statusText;// 状态值
	/**
	 * 是否可以下拉
	 */
	private boolean canPull = false;
	/**
	 * 是否正在拖拽
	 */
	private boolean isPulling = false;
	/**
	 * 正在恢复原状，此时不能再拖动
	 */
	private boolean isSettling;
	private ViewDragHelper dragHelper;
	/**
	 * Last non-negative top of contentView reported by the drag helper; isListAtTop and
	 * shouldIntercept require it to be 0.
	 */
	private int dragY;
	private int measuredWidth, measuredHeight;
	private AbsListView.OnScrollListener scrollListener;
	/**
	 * Set to this view in the constructor, so the scroll direction toggles canPull.
	 */
	private ScrollDirectionListener scrollDirectionListener;
	/**
	 * Receives every scroll callback, even while the footer is busy.
	 */
	private AbsListView.OnScrollListener contentScrollListener;
	protected int headerHeight;
	protected int headerOffset;
	private View headerView;
	Handler handler;
	private int firstVisibleItem;
	/**
	 * Accumulated spinner angle in degrees, reset to 0 on ACTION_UP.
	 */
	private int rotationAngle = 0; // 进度图转过的角度
	private float touchStartX;
	private float touchStartY;

	/**
	 * Inner class so its touch handler can write the outer view's touch start and pull flags.
	 */
	public class ContentListView extends ExpandableListView {
		protected int activePointerId = INVALID_POINTER_ID;
		private static final int INVALID_POINTER_ID = -1;

		public ContentListView(Context context) {
			this(context, null);
		}

		public ContentListView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public ContentListView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			setBackgroundColor(Color.parseColor("#ffffff"));
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				activePointerId = MotionEventCompat.getPointerId(ev, MotionEventCompat.getActionIndex(ev));
				if (activePointerId != INVALID_POINTER_ID) {
					touchStartX = ev.getX();
					touchStartY = ev.getY();
				}
				break;

			case MotionEvent.ACTION_MOVE:
				activePointerId = MotionEventCompat.getPointerId(ev, MotionEventCompat.getActionIndex(ev));
				if (activePointerId == INVALID_POINTER_ID) {
					break;
				}
				float moveY = ev.getY();
				float diffY = moveY - touchStartY;
				// A move of at least 1 pixel below the ACTION_DOWN point while the list is at its
				// top arms pulling (down at y=200, move at y=201 gives diffY 1). Anything else
				// disarms it.
				if (isListAtTop() && diffY >= 1.0f) {
					canPull = true;
					isPulling = true;
				} else {
					canPull = false;
					isPulling = false;
				}
				touchStartX = moveY;
				break;
			case MotionEvent.ACTION_UP:
				touchStartY = 0;
				break;
			}
			// The list still handles the event, so normal scrolling goes on.
			return super.onTouchEvent(ev);
		}

		@Override
		public void setAdapter(ExpandableListAdapter adapter) {
			// A null adapter is ignored and the previous adapter stays.
			if (adapter != null) {
				super.setAdapter(adapter);
				// 展开组列表
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					expandGroup(i);
				}
				// 注销组事件
				setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

					public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
						return true;
					}

				});
			}
		}
	}

	public FriendRefreshView(Context context) {
		this(context, null);
	}

	public FriendRefreshView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The list is added before the status strip, so the strip is drawn above it.
	 */
	public FriendRefreshView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initHandler();
		initContentView();
		initDragHelper();
		initStatusView();
		setBackgroundColor(Color.parseColor("#ffffff"));

		if (scrollDirectionListener == null) {
			scrollDirectionListener = this;
		}
	}

	private void convertThresholdsToDp() {
		refreshDistance = DensityUtil.px2dip(getContext(), refreshDistance);
		loadingHeight = DensityUtil.px2dip(getContext(), loadingHeight);
		minPullOffset = DensityUtil.px2dip(getContext(), minPullOffset);
		maxPullOffset = DensityUtil.px2dip(getContext(), maxPullOffset);
		pullOffset = DensityUtil.px2dip(getContext(), pullOffset);
	}

	private void initHandler() {

		// Two self-repeating loops on the constructing thread's looper: what 0 collapses the strip
		// and what 1 spins the loading image.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:// 收缩
					statusText.setText("放开以刷新...");
					// Steps down 10 per tick until pullOffset is no longer above minPullOffset.
					// From 30 that takes 13 ticks (about 195 ms), and then the loop ends by
					// itself.
					if (pullOffset > minPullOffset) {
						pullOffset -= 10;
						requestLayout();
						handler.sendEmptyMessageDelayed(0, 15);
					}
					break;
				case 1:// 扩张
					// While the strip is taller than loadingHeight (e.g. 60 after a long pull),
					// only the image spins. Otherwise pullOffset climbs 10 per tick and is clamped
					// at 30. This loop never ends itself; callers remove what 1.
					if (pullOffset > loadingHeight) {
						progressImage.setRotation(rotationAngle += 10);
					} else {
						if (pullOffset < loadingHeight) {
							pullOffset += 10;
							if (pullOffset > loadingHeight) {
								pullOffset = loadingHeight;
							}
						}
						progressImage.setRotation(rotationAngle -= 10);
						statusText.setText("正在载入...");
					}
					requestLayout();
					handler.sendEmptyMessageDelayed(1, 15);
					break;
				}
			}
		};
	}

	private void initDragHelper() {
		dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
			/**
			 * 只允许拖动 contentView
			 */
			@Override
			public boolean tryCaptureView(View child, int pointerId) {
				// 正在恢复的状态，不能开始拖动
				return child == contentView && !isSettling;
			}

			@Override
			public int clampViewPositionHorizontal(View child, int left, int dx) {
				// A left of 0 keeps the drag vertical.
				return 0;
			}

			@Override
			public int clampViewPositionVertical(View child, int top, int dy) {
				// The vertical drag is unclamped, so the list may move above 0.
				return top;
			}

			/**
			 * 根据拖动位置更新状态栏和进度图
			 */
			@Override
			public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
				super.onViewPositionChanged(changedView, left, top, dx, dy);
				super.onViewPositionChanged(changedView, left, top, dx, dy);
				if (changedView == contentView) {
					int tempDragY = dragY;
					// A negative top leaves dragY unchanged and counts as 0 for the offsets below.
					if (top >= 0) {
						dragY = top;
					} else {
						top = 0;
					}
					int tempPullOffset = pullOffset;
					// Maps the list top to a strip offset: top 0 gives -100 (hidden), and top 160
					// reaches refreshDistance 60.
					int move = top + minPullOffset;
					// Past 160 px the strip is capped at 60 and the spinner turns twice the change
					// in dragY.
					if (move >= refreshDistance) {
						if (!isRefreshing()) {
							rotationAngle += (dragY - tempDragY) * 2;
							pullOffset = refreshDistance;
							progressImage.setRotation(rotationAngle);
						} else {
							pullOffset = refreshDistance;
						}

					} else {

						// During a refresh the strip holds at 30. Otherwise it tracks move, and
						// the spinner turns three times the change: top 100 to 110 moves
						// pullOffset from 0 to 10 and adds 30 degrees.
						if (isRefreshing()) {
							pullOffset = loadingHeight;
						} else {
							pullOffset = move;
							rotationAngle += (pullOffset - tempPullOffset) * 3;
							progressImage.setRotation(rotationAngle);
						}
					}
					requestLayout();
				}
			}

			@Override
			public void onViewReleased(View releasedChild, float xvel, float yvel) {
				super.onViewReleased(releasedChild, xvel, yvel);
				// computeScroll carries the settle back to the top.
				dragHelper.settleCapturedViewAt(0, 0);
				ViewCompat.postInvalidateOnAnimation(FriendRefreshView.this);
				// A release with the list at least 30 px down starts a refresh; startRefresh
				// ignores the call if a refresh is already running.
				if (dragY >= loadingHeight) {
					startRefresh();// 刷新
				}
			}
		});
	}

	/**
	 * False for an empty list. Otherwise true only when the first child is not above the list,
	 * position 0 is first visible and the list is not dragged.
	 */
	private boolean isListAtTop() {
		if (contentView.getChildCount() > 0) {
			return contentView.getChildAt(0).getTop() >= 0 && firstVisibleItem == 0 && dragY == 0;
		}
		return false;
	}

	/**
	 * && binds tighter than ||, so this is true when isPulling is set, when the list has no
	 * children, or when the list is at its top, undragged and canPull is set. The child-count test
	 * short-circuits before getChildAt(0).
	 */
	private boolean shouldIntercept() {
		return isPulling || contentView.getChildCount() <= 0 || contentView.getChildAt(0).getTop() >= 0
				&& (firstVisibleItem == 0) && (dragY == 0 && canPull);
	}

	/**
	 * 初始化 statusView
	 */
	private void initStatusView() {
		statusLayout = new RelativeLayout(getContext());

		RelativeLayout.LayoutParams arrowParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		progressImage = new ImageView(getContext());
		progressImage.setImageResource(R.drawable.progress);
		arrowParam.setMargins(DensityUtil.dip2px(getContext(), 30), 0, 0, 0);

		statusLayout.addView(progressImage, arrowParam);

		RelativeLayout.LayoutParams statusTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		statusTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		statusText = new TextView(getContext());
		statusText.setTextSize(18);
		statusText.setTextColor(Color.parseColor("#58616d"));
		statusLayout.addView(statusText, statusTextParams);

		// checkLayoutParams rejects RelativeLayout params, so addView rewraps them through
		// generateLayoutParams(p), which keeps only width and height.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(statusLayout, params);
	}

	/**
	 * 初始化 contentView
	 */
	private void initContentView() {
		contentView = new ContentListView(getContext());
		contentView.setCacheColorHint(Color.TRANSPARENT);

		header = new LoadingHeader(getContext());
		headerView = header.getView();
		contentView.addHeaderView(headerView);
		// The header has no height until it is measured, so the first non-zero measured height is
		// stored and the listener removes itself. Returning true lets the draw go ahead.
		headerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				if (headerView.getMeasuredHeight() > 0) {
					headerHeight = headerView.getMeasuredHeight();
					headerView.getViewTreeObserver().removeOnPreDrawListener(this);
				}
				return true;
			}
		});

		footer = new LoadingFooter(getContext());
		// A tap on the footer's error text retries paging.
		footer.setClickListener(new LoadingFooter.FooterClickListener() {

			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});

		contentView.addFooterView(footer.getView());

		addView(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		contentView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int lastFirstItem;
			private int lastTop;

			// Compares with the previous callback. For the same first position, a larger
			// first-child top means onScrollUp and a smaller one onScrollDown; equal tops fire
			// nothing. Otherwise a lower first position means onScrollUp.
			private void checkScrollDirection(AbsListView view, int firstVisibleItem) {
				int top = 0;
				View c = view.getChildAt(0);

				if (c != null) {
					top = c.getTop();
				}

				if (firstVisibleItem == lastFirstItem) {
					if (top > lastTop) {
						scrollDirectionListener.onScrollUp();
					} else if (top < lastTop) {
						scrollDirectionListener.onScrollDown();
					}

				} else {
					if (firstVisibleItem < lastFirstItem) {
						scrollDirectionListener.onScrollUp();
					} else {
						scrollDirectionListener.onScrollDown();
					}
				}

				lastFirstItem = firstVisibleItem;
				lastTop = top;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				FriendRefreshView.this.firstVisibleItem = firstVisibleItem;
				if (contentScrollListener != null) {
					contentScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				// While the footer shows loading, end or error, only contentScrollListener is fed.
				// The remaining steps, including auto paging, are skipped, so onLoadMore fires
				// once per footer state change.
				if (footer.getState() == LoadingFooter.FootState.Loading || footer.getState() == LoadingFooter.FootState.TheEnd
						|| footer.getState() == LoadingFooter.FootState.ERROR) {
					return;
				}
				if (scrollListener != null) {
					scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				if (scrollDirectionListener != null) {
					checkScrollDirection(view, firstVisibleItem);
				}
				// Needs the last row visible and more rows than the header and footer: 1 header +
				// 1 footer + 0 data rows gives a total of 2 and no load.
				if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount != 0) {
					if (totalItemCount != contentView.getHeaderViewsCount() + contentView.getFooterViewsCount() && refreshListener != null) {
						footer.setState(LoadingFooter.FootState.Loading);
						refreshListener.onLoadMore();
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollListener != null) {
					scrollListener.onScrollStateChanged(view, scrollState);
				}
				if (contentScrollListener != null) {
					contentScrollListener.onScrollStateChanged(view, scrollState);
				}
			}
		});
	}

	private void notifyRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	/**
	 * Ends any refresh in progress, by stopping the spin, collapsing the strip and clearing the
	 * state, before the next page is requested.
	 */
	private void notifyLoadMore() {
		if (refreshListener != null) {
			handler.removeMessages(1);
			handler.sendEmptyMessage(0);
			state = RefreshState.NORMAL;
			refreshListener.onLoadMore();
		}
	}

	/**
	 * As the default direction listener, scrolling toward the list's start disarms pulling and the
	 * other direction arms it.
	 */
	@Override
	public void onScrollUp() {

		canPull = false;
	}

	@Override
	public void onScrollDown() {

		canPull = true;
	}

	/**
	 * Both loops are cancelled so only one what 1 chain runs. The state is set before the listener
	 * is called, so isRefreshing is true inside onRefresh.
	 */
	public void startRefresh() {
		if (!isRefreshing()) {
			handler.removeMessages(0);
			handler.removeMessages(1);
			handler.sendEmptyMessage(1);
			state = RefreshState.REFRESHING;
			notifyRefresh();
		}
	}

	public void startLoadMore() {
		if (!LoadingFooter.FootState.Loading.equals(footer.getState())) {
			footer.setState(LoadingFooter.FootState.Loading);
			notifyLoadMore();
		}
	}

	/**
	 * Stops the spin, collapses the strip and sets the footer to Idle, which hides it.
	 */
	public void finishRefreshing() {
		handler.removeMessages(1);
		handler.sendEmptyMessage(0);
		state = RefreshState.NORMAL;
		footer.setState(LoadingFooter.FootState.Idle);
	}

	public boolean isRefreshing() {
		return state == RefreshState.REFRESHING;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the spin removed on detach if the refresh is still running.
		if (isRefreshing()) {
			handler.removeMessages(1);
			handler.sendEmptyMessage(1);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeMessages(1);
		super.onDetachedFromWindow();
	}

	/**
	 * checkLayoutParams accepts only this type, so children added with other params are rewrapped
	 * by the copy constructor.
	 */
	public static class RefreshLayoutParams extends ViewGroup.LayoutParams {
		public int extraTop = 0;
		public int extraBottom = 0;

		public RefreshLayoutParams(int width, int height) {
			super(width, height);
		}

		public RefreshLayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public RefreshLayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof RefreshLayoutParams;
	}

	/**
	 * 松手后持续恢复原状
	 */
	@Override
	public void computeScroll() {
		// Called while drawing; each step moves the list toward the top and posts another frame.
		// isSettling stays true until the settle ends, and tryCaptureView refuses captures until
		// then.
		super.computeScroll();
		if (dragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
			isSettling = true;
		} else {
			isSettling = false;
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new RefreshLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new RefreshLayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new RefreshLayoutParams(p);
	}

	public ExpandableListView getContentView() {
		return contentView;
	}

	public int getHeaderHeight() {
		return headerHeight;
	}

	public LoadingHeader getLoadingHeader() {
		return header;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The drag helper sees the event so it can track pointers, but shouldIntercept alone
		// decides the result.
		dragHelper.shouldInterceptTouchEvent(ev);
		return shouldIntercept();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The list's top follows dragY while its bottom stays at the view's bottom; the strip
		// grows downward from the top with pullOffset.
		contentView.layout(0, dragY, measuredWidth, measuredHeight);
		statusLayout.layout(0, 0, measuredWidth, pullOffset + statusHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			dragHelper.processTouchEvent(ev);
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				break;

			case MotionEvent.ACTION_MOVE:
				int pointerId = MotionEventCompat.getPointerId(ev, MotionEventCompat.getActionIndex(ev));
				// Captures the list directly whenever shouldIntercept holds.
				if (shouldIntercept()) {
					dragHelper.captureChildView(contentView, pointerId);
				}
				break;

			case MotionEvent.ACTION_UP:
				touchStartY = 0;
				isPulling = false;
				canPull = false;
				rotationAngle = 0;
				break;
			}
		} catch (Exception e) {

		}
		// Always true, so this view keeps getting the rest of the gesture.
		return true;
	}

	public void setContentViewOnScrollListener(AbsListView.OnScrollListener listener) {
		contentScrollListener = listener;
	}

	public void setFootState(LoadingFooter.FootState state) {
		footer.setState(state);
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
