/*
 * Pairs an original url with a thumbnail url; isSuccess holds only when both are non-empty.
 */
package com.ralnodor.hdketang.entity;

import android.text.TextUtils;

public class SampleResult {
	
	public SampleResult(String url,String thumbnail){
		this.origina=url;
		this.thumbnail =thumbnail;
	}
	public String origina;
	public String thumbnail;
	public boolean isSuccess(){
		return !(TextUtils.isEmpty(origina)||TextUtils.isEmpty(thumbnail));
	}
}
