/*
 * Converts booleans to "1"/"0" flags; only "1" parses as true.
 */
package com.ralnodor.hdketang.util;

public class BoolConverter{
	public static String toFlag(boolean bool){
		return bool?"1":"0";
	}
	public static boolean parseFlag(String flag){
		return "1".equals(flag);
	}
}
