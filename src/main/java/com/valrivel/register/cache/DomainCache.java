/*
 * Saves the selected Domain object in preferences and exposes its area name for display and for
 * requests.
 */
package com.valrivel.register.cache;

import android.content.Context;

import com.ralnodor.hdketang.entity.Domain;
import com.ralnodor.hdketang.util.PrefUtil;

/**
 * 区域
 *
 */
public class DomainCache {
	private static DomainCache i=new DomainCache();
	private static String domainKey="domainKey";
	public static DomainCache getInstance(){
		return i;
	}
	public void saveDomain(Context c,Domain domain){
		try {
			PrefUtil.putObject(c, domainKey, domain);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Domain getDomain(Context c){
		Domain domain=null;
		try {
			domain=(Domain)PrefUtil.readObject(c, domainKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return domain;
	}
	
	/**
	 * Returns the placeholder 未选择 when no domain is saved or reading fails, because the null
	 * dereference is caught. Otherwise it returns the saved domain's area name.
	 */
	public String getAreaName(Context c){
		String defaultName="未选择";
		try {
			defaultName=getDomain(c).getAreaName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultName;
	}
}
