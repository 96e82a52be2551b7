package com.valrivel.common.utils;

import java.util.regex.Pattern;

/**
 * 字符串工具: null-safe conversions used by parsers and screens.
 */
public class StringUtil {

	/** Mainland mobile numbers: 11 digits starting with 1 and a second digit 3-9. */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	private StringUtil() {
	}

	/** null becomes "", anything else its text (numbers too: 1008 gives "1008"). */
	public static String getNotNullStr(Object value) {
		return value == null ? "" : String.valueOf(value);
	}

	/** null becomes "", other strings are returned unchanged. */
	public static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}

	/** The text of an editor field, "" for null. */
	public static String toStringOrEmpty(CharSequence text) {
		return text == null ? "" : text.toString();
	}

	/** true for null, "" and text of blanks only. */
	public static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	/** true when the text (blanks around it ignored) is an 11-digit mobile number. */
	public static boolean isMobile(String value) {
		return value != null && MOBILE.matcher(value.trim()).matches();
	}

	/**
	 * Integer value of a number or of its text ("12", " 12 ", "12.0"); 0 for null and for text
	 * that is not a number.
	 */
	public static int parseInt(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		String text = value.toString().trim();
		if (text.length() == 0) {
			return 0;
		}
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(text);
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	/** Same rule as {@link #parseInt(Object)}. */
	public static int toInt(Object value) {
		return parseInt(value);
	}

	/**
	 * A class id as a number. "-1" (all classes) and anything that is not a number (no class
	 * chosen) give -1.
	 */
	public static int parseClassId(String classId) {
		if (classId == null) {
			return -1;
		}
		try {
			return Integer.parseInt(classId.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
