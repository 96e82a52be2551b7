/*
 * Overlays a ViewPager with a row of page dots and advances the pager on a timer. bindAdapter sets
 * the adapter, rebuilds the dots and calls start, which posts autoPlay. autoPlay moves to the next
 * page when there are at least two and always reposts itself. Touches, detaching and reattaching
 * remove or repost that callback, and the running flag records whether a bound show should resume.
 */
package com.ralnodor.hdketang.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralnodor.hdketang.adapter.AdvertisingAdapter;

/**
 * 广告轮播：内含 ViewPager 和底部圆点。绑定适配器后每 {@link #INTERVAL_MS} 毫秒自动翻到下一张，
 * 到最后一张后回到第一张；手指按住时暂停，松开后继续。
 */
public class SlideShowView extends FrameLayout {

	public static final long INTERVAL_MS = 4000L;

	private final ViewPager viewPager;
	private final LinearLayout dotsLayout;
	/**
	 * Uses the main-looper handler, so autoPlay always runs on the UI thread where the ViewPager
	 * may be changed.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdvertisingAdapter adapter;
	/**
	 * True after bindAdapter; touch release and reattach only reschedule playback while this is
	 * set.
	 */
	private boolean running;

	private final Runnable autoPlay = new Runnable() {
		@Override
		public void run() {
			int count = adapter != null ? adapter.getCount() : 0;
			if (count > 1) {
				viewPager.setCurrentItem(nextIndex(viewPager.getCurrentItem(), count), true);
			}
			// Reposts itself even with one page or none, and re-reads the count each time, so
			// pages added later still start rotating.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public SlideShowView(Context context) {
		this(context, null);
	}

	public SlideShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewPager = new ViewPager(context);
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		dotsLayout = new LinearLayout(context);
		dotsLayout.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams dotsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		dotsParams.bottomMargin = dp(6);
		addView(dotsLayout, dotsParams);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateDots(position);
			}
		});
	}

	/** 轮播的下一页：最后一页之后回到第一页 */
	private static int nextIndex(int current, int count) {
		if (count <= 0) {
			return 0;
		}
		// Wraps around: with 3 pages the order is 0 → 1 → 2 → 0.
		return (current + 1) % count;
	}

	/**
	 * 绑定（或在数据更新后重新绑定）广告适配器，从第一张开始轮播。
	 */
	public void bindAdapter(Context context, AdvertisingAdapter advertisingAdapter) {
		this.adapter = advertisingAdapter;
		viewPager.setAdapter(advertisingAdapter);
		buildDots(advertisingAdapter.getCount());
		// setCurrentItem is skipped for an empty adapter. Dots are built only for two or more
		// pages, so a single page shows none.
		if (advertisingAdapter.getCount() > 0) {
			viewPager.setCurrentItem(0, false);
		}
		updateDots(0);
		start();
	}

	private void buildDots(int count) {
		dotsLayout.removeAllViews();
		if (count <= 1) {
			return;
		}
		int size = dp(6);
		for (int i = 0; i < count; i++) {
			View dot = new View(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.leftMargin = params.rightMargin = dp(3);
			dotsLayout.addView(dot, params);
		}
	}

	private void updateDots(int selected) {
		for (int i = 0; i < dotsLayout.getChildCount(); i++) {
			GradientDrawable circle = new GradientDrawable();
			circle.setShape(GradientDrawable.OVAL);
			circle.setColor(i == selected ? Color.WHITE : Color.parseColor("#80FFFFFF"));
			// A fresh oval is made for each dot on every change: white for the selected page and
			// half-transparent white for the rest.
			dotsLayout.getChildAt(i).setBackgroundDrawable(circle);
		}
	}

	private void start() {
		// Removing any pending post first keeps repeated bindAdapter calls from stacking several
		// timers.
		stop();
		running = true;
		handler.postDelayed(autoPlay, INTERVAL_MS);
	}

	private void stop() {
		running = false;
		handler.removeCallbacks(autoPlay);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A pressed finger cancels the pending advance. running stays true so that release
				// can reschedule.
				handler.removeCallbacks(autoPlay);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (running) {
					handler.removeCallbacks(autoPlay);
					// Release restarts the full interval rather than resuming the time that
					// remained.
					handler.postDelayed(autoPlay, INTERVAL_MS);
				}
				break;
			default:
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops posting while detached. running is kept so onAttachedToWindow can restart the
		// timer.
		handler.removeCallbacks(autoPlay);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (running) {
			handler.removeCallbacks(autoPlay);
			handler.postDelayed(autoPlay, INTERVAL_MS);
		}
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}
}
