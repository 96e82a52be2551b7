/*
 * Builds a one-row strip of views from an IndexGalleryAdapter inside a horizontal LinearLayout and
 * tracks one selected index. initData rebuilds the row and wires each item's click to selectIndex,
 * then to the item-click listener. selectIndex moves the highlight, scrolls the item toward the
 * centre and notifies the image-change listener. containsIndex checks every index against the
 * current child count.
 */
package com.ralnodor.hdketang.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.ralnodor.hdketang.adapter.IndexGalleryAdapter;

/**
 * 横向缩略图条：把适配器的各项排成一行，点击某项时回调 {@link OnItemClickListener} 并选中它。
 * 选中项加高亮背景并滚动到可见区域中间，同时回调 {@link CurrentImageChangeListener}。
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	private static final int SELECTED_COLOR = Color.parseColor("#3399ff");

	private LinearLayout container;
	private IndexGalleryAdapter adapter;
	private CurrentImageChangeListener imageChangeListener;
	private OnItemClickListener itemClickListener;
	/**
	 * Index of the highlighted child, or -1 when none; it is reset on every rebuild.
	 */
	private int selectedIndex = -1;

	public MyHorizontalScrollView(Context context) {
		super(context);
		init();
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setHorizontalScrollBarEnabled(false);
	}

	/**
	 * Reuses a LinearLayout that is already the first child (for example from XML), or creates a
	 * horizontal one and adds it, so the row exists before items are added.
	 */
	private LinearLayout container() {
		if (container == null) {
			if (getChildCount() > 0 && getChildAt(0) instanceof LinearLayout) {
				container = (LinearLayout) getChildAt(0);
			} else {
				container = new LinearLayout(getContext());
				container.setOrientation(LinearLayout.HORIZONTAL);
				addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			}
		}
		return container;
	}

	public void setCurrentImageChangeListener(CurrentImageChangeListener listener) {
		this.imageChangeListener = listener;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	/**
	 * 用适配器的全部项重建缩略图条，并选中 index。
	 */
	public void initData(IndexGalleryAdapter galleryAdapter, int index) {
		this.adapter = galleryAdapter;
		LinearLayout box = container();
		box.removeAllViews();
		selectedIndex = -1;
		if (adapter == null) {
			return;
		}
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			// convertView is always null here, so each position gets a newly created view from the
			// adapter.
			View item = adapter.getView(i, null, box);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectIndex(position);
					if (itemClickListener != null) {
						itemClickListener.onItemClick(v, position);
					}
				}
			});
			box.addView(item);
		}
		if (containsIndex(index)) {
			selectIndex(index);
		}
	}

	/** index 是否在当前缩略图条中 */
	public boolean containsIndex(int index) {
		// Returns false until the row has been created, so selectIndex does nothing before
		// initData.
		return container != null && index >= 0 && index < container.getChildCount();
	}

	/** 选中第 index 项并滚动到可见位置 */
	public void selectIndex(int index) {
		if (!containsIndex(index)) {
			return;
		}
		if (containsIndex(selectedIndex)) {
			container.getChildAt(selectedIndex).setBackgroundColor(Color.TRANSPARENT);
		}
		selectedIndex = index;
		final View item = container.getChildAt(index);
		item.setBackgroundColor(SELECTED_COLOR);
		post(new Runnable() {
			@Override
			public void run() {
				// Posted so that widths are measured first. This centres the item: left 500, item
				// width 100 and view width 400 give 500 - 150 = 350. Negative results clamp to 0.
				int x = item.getLeft() - (getWidth() - item.getWidth()) / 2;
				smoothScrollTo(Math.max(0, x), 0);
			}
		});
		// Fires on every call, including a re-selection of the current index.
		if (imageChangeListener != null) {
			imageChangeListener.onCurrentImageChanged(index, item);
		}
	}

	public interface CurrentImageChangeListener {
		void onCurrentImageChanged(int position, View view);
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}
}
