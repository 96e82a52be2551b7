package com.valrivel.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value settings kept in one private SharedPreferences file of the app.
 */
public class PreferencesUtils {

	public static final String PREFERENCE_NAME = "valrivel_common";

	private PreferencesUtils() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/** Stores the text; true when written. */
	public static boolean putString(Context context, String key, String value) {
		return prefs(context).edit().putString(key, value).commit();
	}

	/** The stored text, or null when the key was never written. */
	public static String getString(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	/** Stores the number; true when written. */
	public static boolean putLong(Context context, String key, long value) {
		return prefs(context).edit().putLong(key, value).commit();
	}

	/** The stored number, or -1 when the key was never written. */
	public static long getLong(Context context, String key) {
		return prefs(context).getLong(key, -1);
	}
}
