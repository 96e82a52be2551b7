/*
 * Opens the device's messaging app with a number and prefilled text, through one eagerly created
 * shared instance.
 */
package com.ralnodor.hdketang.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public class SmsSender {
	private static SmsSender instance = new SmsSender();
	public static SmsSender getInstance() {
		return instance ;
	}
	
	// 发送短信
	public void sendSms(Context context,String number,String text) {
	try {
		// A number that fails the global phone number check is ignored with no message; a failure
		// to start the activity is caught and only printed.
		if(PhoneNumberUtils.isGlobalPhoneNumber(number)){
			Intent mIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
			mIntent.putExtra("sms_body", text);
			context.startActivity(mIntent);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	}
}
