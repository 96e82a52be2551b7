/*
 * Static helpers that run rotation animations on a view about its own centre: an endless spin, a
 * one-shot turn that holds its end angle, and a cancel for whatever animation the view is running.
 */
package com.ralnodor.hdketang.widget.page;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class AnimationHelper {
	
	public static void startRotation(View view) {
		RotateAnimation ra = new RotateAnimation(0, 360,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		// One full turn per second, repeated forever; the linear interpolator keeps the speed
		// constant.
		ra.setDuration(1000);
		ra.setRepeatCount(Animation.INFINITE);
		ra.setInterpolator(new LinearInterpolator());
		view.startAnimation(ra);
	}

	public static void rotateView(View view, float startAngle,
			float endAngle) {
		RotateAnimation rotate = new RotateAnimation(
				startAngle, endAngle,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		// No duration is set, so the default applies; fillAfter keeps the view at endAngle when
		// the animation ends.
		rotate.setFillAfter(true);
		view.startAnimation(rotate);
	}
	
	public static void stopRotation(View view) {
		Animation animation = view.getAnimation();
		if (animation != null) {
			animation.cancel();
		}
	}
}
