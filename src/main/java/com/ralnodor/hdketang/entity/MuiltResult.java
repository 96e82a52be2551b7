/*
 * Holds one result object with an int type tag and a success flag.
 */
package com.ralnodor.hdketang.entity;

public class MuiltResult {
	public Object result;
	public int type;
	public boolean isSuccess;
}
