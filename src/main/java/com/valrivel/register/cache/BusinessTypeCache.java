/*
 * Stores the chosen business type as an int preference, and supplies the fixed student-card type
 * string used for electronic card registration.
 */
package com.valrivel.register.cache;

import android.content.Context;

import com.ralnodor.hdketang.util.PrefUtil;

public class BusinessTypeCache {
	private static BusinessTypeCache instance=new BusinessTypeCache();
	public static BusinessTypeCache getInstance(){
		return instance;
	}
	
	private static String businessKey="businesskey";
	public void saveBusinessType(Context c,int type){
		try {
			PrefUtil.putInt(c, businessKey, type);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Falls back to -1 only when the read throws. What an absent key returns is decided by
	 * PrefUtil.getIntValue.
	 */
	public int getBusinessType(Context c){
		int type=-1;
		try {
			 type=PrefUtil.getIntValue(c, businessKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return type;
	}
	
	public String getStudentCardType(Context c){
		String type="";
		try {
			type="yjtStudentCard";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return type;
	}
}
