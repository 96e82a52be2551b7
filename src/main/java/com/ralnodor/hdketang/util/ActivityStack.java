/*
 * Keeps one shared list of activities: each activity registers itself, is dropped when it ends,
 * and finishAll finishes every activity still registered in one call.
 */
package com.ralnodor.hdketang.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

public class ActivityStack {

	private static ActivityStack instance;
	/**
	 * Keeps insertion order; adding the same activity twice stores it twice, and removeActivity
	 * drops only the first match.
	 */
	private List<Activity> activities = new LinkedList<>();

	private ActivityStack() {

	}

	public static ActivityStack getInstance() {
		if (instance == null) {
			synchronized (ActivityStack.class) {
				instance = new ActivityStack();
			}
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void finishAll() {
		try {
			if (activities != null && activities.size() > 0) {
				for (Activity activity : activities) {
					activity.finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}
}
