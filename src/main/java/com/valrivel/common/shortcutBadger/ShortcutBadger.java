package com.valrivel.common.shortcutBadger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Puts the unread count on the app's launcher icon through the launcher badge broadcast
 * (android.intent.action.BADGE_COUNT_UPDATE, understood by the launchers that show badges).
 */
public class ShortcutBadger {

	public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
	public static final String EXTRA_BADGE_COUNT = "badge_count";
	public static final String EXTRA_BADGE_PACKAGE = "badge_count_package_name";
	public static final String EXTRA_BADGE_CLASS = "badge_count_class_name";

	private ShortcutBadger() {
	}

	/**
	 * Sets the badge to count (0 or less clears it). Returns whether the broadcast was sent: false
	 * when the app has no launcher activity or sending failed.
	 */
	public static boolean applyCount(Context context, int count) {
		if (context == null) {
			return false;
		}
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ComponentName component = launch == null ? null : launch.getComponent();
		if (component == null) {
			return false;
		}
		Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
		intent.putExtra(EXTRA_BADGE_COUNT, Math.max(0, count));
		intent.putExtra(EXTRA_BADGE_PACKAGE, component.getPackageName());
		intent.putExtra(EXTRA_BADGE_CLASS, component.getClassName());
		try {
			context.sendBroadcast(intent);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
