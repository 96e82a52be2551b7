/*
 * Counts comma-separated items: "a,b,c" gives 3, text without commas gives 1, and empty or null
 * input gives 0.
 */
package com.ralnodor.hdketang.homework2;

import android.text.TextUtils;

public class CommaListCounter {

	public static int countItems(String itemStr) {
		int count = 0;
		try {
			if (itemStr.indexOf(",") != -1) {
				String[] array = itemStr.split(",");
				count = array.length;
			} else if (!TextUtils.isEmpty(itemStr)) {
				count = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
}
