package com.valrivel.common.utils;

import android.util.Log;

/**
 * 日志工具: writes to logcat under the simple name of the calling class.
 */
public class LogUtil {

	/** Set to false to silence d/i/v (errors are always written). */
	public static boolean debug = true;

	private LogUtil() {
	}

	public static void d(String msg) {
		if (debug) {
			Log.d(callerTag(), String.valueOf(msg));
		}
	}

	public static void i(String msg) {
		if (debug) {
			Log.i(callerTag(), String.valueOf(msg));
		}
	}

	public static void v(String msg) {
		if (debug) {
			Log.v(callerTag(), String.valueOf(msg));
		}
	}

	public static void e(String msg) {
		Log.e(callerTag(), String.valueOf(msg));
	}

	public static void e(Throwable t) {
		Log.e(callerTag(), String.valueOf(t == null ? null : t.getMessage()), t);
	}

	/** Same as {@link #e(String)}. */
	public static void error(String msg) {
		Log.e(callerTag(), String.valueOf(msg));
	}

	/** An information line with the text of any object. */
	public static void info(Object msg) {
		if (debug) {
			Log.i(callerTag(), String.valueOf(msg));
		}
	}

	/** Simple name of the first class on the stack that is not LogUtil. */
	private static String callerTag() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		for (StackTraceElement element : stack) {
			String cls = element.getClassName();
			if (!cls.equals(LogUtil.class.getName())) {
				int dot = cls.lastIndexOf('.');
				String simple = dot >= 0 ? cls.substring(dot + 1) : cls;
				int inner = simple.indexOf('$');
				return inner > 0 ? simple.substring(0, inner) : simple;
			}
		}
		return "LogUtil";
	}
}
