/*
 * Stores the SN record in preferences and also sends two validation requests, extending BaseApi to
 * get getUrl. Both requests parse their reply with MyString and report through the caller's
 * listeners.
 */
package com.valrivel.register.cache;

import android.content.Context;

import com.android.volley.Response;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.util.PrefUtil;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.VCRequest;
import com.valrivel.register.entity.MyString;
import com.valrivel.register.entity.SNInfo;

public class SnCache extends BaseApi {
	private static SnCache instance=new SnCache();
	public static SnCache getInstance(){
		return instance;
	}
	
	private static String snKey="snKey";
	public void saveSnInfo(Context context,SNInfo snInfo){
		try {
			PrefUtil.putObject(context, snKey, snInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A failed read or cast is printed and yields null. submitElectronicCardRegistration and
	 * checkEduAccount both treat that null as having no SN.
	 */
	public SNInfo getSnInfo(Context context) {
		SNInfo sninfo=null;
		try {
			sninfo=(SNInfo) PrefUtil.readObject(context, snKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sninfo;
	}
	
	/**
	 * Sends sn under the key sn_pat_code to the SN validation endpoint.
	 */
	public void checkSnValid(Context context,String sn,Response.Listener<String> listener,Response.ErrorListener errorListener){
		VcomApi api=new VcomApi(getUrl(R.string.url_regeist_snvalid));
		api.addParams("sn_pat_code", sn);
		RequestManager.doRequest(new VCRequest<String>(context, api, listener, errorListener, new MyString()), context);
	}
	
	public void checkCardAndMobile(Context context,String cardNo,String mobile,Response.Listener<String> listener,Response.ErrorListener errorListener){
		// Card number and student mobile are checked together in one request, under card_no and
		// student_mobile.
		VcomApi api=new VcomApi(getUrl(R.string.url_regeist_checkcardandmobile));
		api.addParams("student_mobile", mobile);
		api.addParams("card_no", cardNo);
		RequestManager.doRequest(new VCRequest<String>(context, api, listener, errorListener, new MyString()), context);
	}
	
}
