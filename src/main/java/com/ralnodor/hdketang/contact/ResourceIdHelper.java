/*
 * Puts one of two fixed digit strings, one per method, in front of a resource id; a null id is
 * appended as "null".
 */
package com.ralnodor.hdketang.contact;

import com.ralnodor.hdketang.api.BaseApi;

public class ResourceIdHelper  extends BaseApi {

	public static String toResourceIdOne(String resourceId) {
		String stamdString = "";
		try {
			stamdString = "2131493041" + resourceId;
		} catch (Exception e) {
		}
		return stamdString;
	}

	public static String toResourceIdTwo(String resourceId) {
		String stamdString = "";
		try {
			stamdString = "2131493042" + resourceId;
		} catch (Exception e) {
		}
		return stamdString;
	}
}
