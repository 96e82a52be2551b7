package com.valrivel.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具. Patterns follow {@link SimpleDateFormat}; all work in the device's time zone.
 */
public class DateUtil {

	/** Date and time to the second, as create_at columns are stored. */
	public static final String PATTERN_DATETIME = "yyyy-MM-dd HH:mm:ss";
	/** Date and time to the minute, as deadlines are shown and read back. */
	public static final String PATTERN_MINUTE = "yyyy-MM-dd HH:mm";

	private DateUtil() {
	}

	/** Formats a date with the given pattern. */
	public static String getDateStrFromDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/**
	 * Epoch milliseconds as "yyyy-MM-dd HH:mm" (the form the homework screens parse back for a
	 * deadline).
	 */
	public static String getCurDateOther(long millis) {
		return getDateStrFromDate(new Date(millis), PATTERN_MINUTE);
	}

	/**
	 * The date moved by the given number of days (negative goes back), as
	 * "yyyy-MM-dd HH:mm:ss".
	 */
	public static String dateSub(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return getDateStrFromDate(calendar.getTime(), PATTERN_DATETIME);
	}

	/**
	 * Re-formats a date text from one pattern to another, e.g. "2016-05-03 10:20:00" from
	 * "yyyy-MM-dd HH:mm:ss" to "yyyy年MM月dd日" gives "2016年05月03日".
	 *
	 * @throws IllegalArgumentException when the text does not match the source pattern
	 */
	public static String convert(String text, String fromPattern, String toPattern) {
		if (text == null) {
			throw new IllegalArgumentException("no date text");
		}
		try {
			Date date = new SimpleDateFormat(fromPattern, Locale.CHINA).parse(text);
			return getDateStrFromDate(date, toPattern);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a date of " + fromPattern + ": " + text, e);
		}
	}
}
