/*
 * Stand-in for io.vov.vitamio.utils.Log (Vitamio player library), which no registry serves.
 * Only the member the app calls: an error line whose text is a format with arguments.
 */
package io.vov.vitamio.utils;

import java.util.IllegalFormatException;
import java.util.Locale;

public class Log {

	public static final String TAG = "Vitamio[Player]";

	public static void e(String msg, Object... args) {
		android.util.Log.e(TAG, format(msg, args));
	}

	private static String format(String msg, Object... args) {
		if (msg == null) {
			return "null";
		}
		if (args == null || args.length == 0) {
			return msg;
		}
		try {
			return String.format(Locale.US, msg, args);
		} catch (IllegalFormatException e) {
			return msg;
		}
	}
}
