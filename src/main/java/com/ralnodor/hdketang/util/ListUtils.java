/*
 * Turns a comma-separated string into a mutable list and tests collections for emptiness. Parse
 * failures give an empty list instead of an exception.
 */
package com.ralnodor.hdketang.util;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ListUtils {
	private final static String SEPARATOR = ",";

	/**
	 * @param content
	 *            格式：ABCD,EFGH,IJKL,MNOP,QRST
	 * @return 返回List 集合
	 */
	public static List<String> splitToList(String content) {
		LinkedList<String> list = null;
		List<String> arrays = null;
		try {
			// Null or empty input gives an empty list. "a,,b" gives ["a","","b"], because
			// TextUtils.split keeps empty pieces.
			if (TextUtils.isEmpty(content)) {
				list = new LinkedList<String>();
			} else {
				String[] array = TextUtils.split(content, SEPARATOR);
				arrays = Arrays.asList(array);

				// Copied into a LinkedList because Arrays.asList is fixed-size; callers can then
				// add and remove entries.
				list = new LinkedList<String>();
				list.addAll(arrays);
			}

		} catch (Exception e) {
			e.printStackTrace();
			list = new LinkedList<String>();
		}

		return list;
	}

	/**
	 * Both null and size 0 give false.
	 */
	public static boolean isNotEmpty(Collection collection) {
		boolean b = false;
		if (collection != null) {
			b = collection.size() > 0;
		}
		return b;
	}

}
