/*
 * Keeps the registration account as one serialized object in preferences through PrefUtil. All
 * callers share it through the static instance.
 */
package com.valrivel.register.cache;

import android.content.Context;

import com.ralnodor.hdketang.util.PrefUtil;
import com.valrivel.register.entity.AcountInfo2;

public class AccountInfoCache {
	private static AccountInfoCache instance=new AccountInfoCache();
	public static AccountInfoCache getInstance(){
		return instance;
	}
	
	private static String accountInfoKey="acountInfo2Key";
	public void saveAccountInfo(Context context,AcountInfo2 acountInfo){
		try {
			PrefUtil.putObject(context, accountInfoKey, acountInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any read or cast failure is printed and yields null. Callers that dereference the result
	 * need a saved account first.
	 */
	public AcountInfo2 getAccountInfo(Context context){
		AcountInfo2 acountInfo=null;
		try {
			acountInfo=(AcountInfo2) PrefUtil.readObject(context, accountInfoKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return acountInfo;
	}
}
