package com.valrivel.common.widget.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * A ViewPager with a transition effect between pages. The adapter registers each page's object
 * with setObjectForPosition so the page view can be found again by position. Pages held in an
 * OutlineContainer show their outline while the pager is swiped.
 */
public class JazzyViewPager extends ViewPager {

	public enum TransitionEffect {
		/** plain sliding */
		Standard,
		/** pages turn around the vertical axis, like a tablet being tilted */
		Tablet
	}

	private static final float TABLET_ANGLE = 30f;

	private final Map<Integer, Object> objects = new HashMap<Integer, Object>();
	private TransitionEffect effect = TransitionEffect.Standard;

	public JazzyViewPager(Context context) {
		this(context, null);
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect transitionEffect) {
		effect = transitionEffect == null ? TransitionEffect.Standard : transitionEffect;
		if (effect == TransitionEffect.Tablet) {
			setPageTransformer(false, new PageTransformer() {
				@Override
				public void transformPage(View page, float position) {
					if (position <= -1f || position >= 1f) {
						page.setRotationY(0f);
						return;
					}
					page.setPivotX(page.getWidth() / 2f);
					page.setPivotY(page.getHeight() / 2f);
					page.setRotationY(-TABLET_ANGLE * position);
				}
			});
		} else {
			setPageTransformer(false, null);
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setRotationY(0f);
			}
		}
	}

	/** Remembers which adapter object is the page at position. */
	public void setObjectForPosition(Object object, int position) {
		objects.put(position, object);
	}

	/** The page view of the object registered for position, or null when it is not shown. */
	public View findViewFromObject(int position) {
		Object object = objects.get(position);
		PagerAdapter adapter = getAdapter();
		if (object == null || adapter == null) {
			return null;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (adapter.isViewFromObject(child, object)) {
				return child;
			}
		}
		return null;
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		// outlines show only while a page is between two rest positions
		setOutlineAlpha(offsetPixels == 0 ? 0f : 1f);
	}

	private void setOutlineAlpha(float alpha) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof OutlineContainer) {
				((OutlineContainer) child).setOutlineAlpha(alpha);
			}
		}
	}
}
