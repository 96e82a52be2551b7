/*
 * Holds an upload session's ut token, the cookie built from it, the upload type and a creation
 * time used to judge expiry.
 */
package com.ralnodor.hdketang.entity;

import java.util.Calendar;

public class SSOUploadInfo{
	private String cookie;
	private String ut;
	private String upload_type;
	public long createdTime;
	
	public String getCookie() {
		return cookie;
	}

	public String getUpload_type() {
		return upload_type;
	}

	public String getUt() {
		return ut;
	}
	/**创建时间至今是否有三天时间*/
	public boolean isExpired() {
		
		Calendar cal=Calendar.getInstance();
		Calendar expir=Calendar.getInstance();
		expir.setTimeInMillis(createdTime);
		expir.add(Calendar.DATE, 3);//加三天时间
		
		expir.set(Calendar.MINUTE, 0);//设置为零点
		expir.set(Calendar.SECOND, 0);
		// With HOUR and AM_PM zeroed, the deadline is midnight three days on: created at 15:00 on
		// day 1, it expires after 00:00 on day 4.
		expir.set(Calendar.HOUR, 0);
		expir.set(Calendar.AM_PM, 0);
		
		boolean result=cal.after(expir);
		
		long val1=cal.getTimeInMillis();
		long val2=expir.getTimeInMillis();
		return result;
	}

	public void setCookie(String ut) {
		// Keeps the bare token in ut too.
		this.cookie ="ut="+ut;
		setUt(ut);
	}
	public void setUpload_type(String upload_type) {
		this.upload_type = upload_type;
	}
	public void setUt(String ut) {
		this.ut = ut;
	}
}
