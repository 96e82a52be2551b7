/*
 * Builds page and interface URLs from the current user's domain record, adding encrypted query
 * parameters where a page needs them. buildUrl picks the base address and path for each request
 * type and calls buildParams. buildParams assembles JSON or a key-value string, then
 * encryptAndEncode encrypts it with one of two keys and URL-encodes the result. Several values
 * come from the current user read through UserDbUtil, so a current user must exist before any
 * call.
 */
package com.ralnodor.hdketang.util;

import android.content.Context;
import android.text.TextUtils;

import com.ralnodor.hdketang.entity.ClassItem;
import com.ralnodor.hdketang.entity.Domain;
import com.ralnodor.hdketang.entity.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlBuilder {
	
	public static final class HostConstants{
		public static final String pkglHost = "pkgl.school.example";
		public static final String cjglHost = "cjgl.school.example";
		public static final String patHostPath = "192.168.165.27/PhonePlat/index";
		public static final String patHostAlt = "192.168.165.27/PhonePlat/index";
	}
	
	public static final class PathConstants{
		public static final String phonePlatPath = "/PhonePlat/index";
		public static final String pkglPath = "/pkgl/mobilepk!initPage.action";
		public static final String cjglPath = "/cjgl/mobilecj!initPage.action";
	}
	
	public static final class RequestTypes{
		public static final int loginPage = 1;
		public static final int pkglPage = 2;
		public static final int cjglPage = 3;
		public static final int loginPageWithStudent = 4;
		public static final int homeworkList = 5;
		public static final int studentHomeworkInfo = 6;
		public static final int homeworkRedNum = 7;
		public static final int courseJobFeedback = 8;
		/**
		 * 4096, outside the page numbers 1 to 8, so the role parameter never shares a case with a
		 * page type in buildParams.
		 */
		public static final int rolePage = 1 << 12;
	}
	
	private static final String desKeyPrimary = "PLACEHOLDER_3DES_KEY_ONE";
	private static final String desKeySecondary = "PLACEHOLDER_3DES_KEY_TWO";
	
		
	/**
	 * Login pages get both a role and a data parameter, e.g. pat_url + "/PhonePlat/index?role=" +
	 * the encrypted role + "&data=" + the encrypted class list. The homework and feedback types
	 * add fixed paths without parameters and ignore requestObject. An unknown type returns an
	 * empty string.
	 */
	public static String buildUrl(Context context,int requestType,Object requestObject){
		String url = "";
		Domain domain = UserDbUtil.getCurrentUser(context).getDomain();
		switch (requestType) {
		case RequestTypes.loginPage:
			url = domain.getPat_url()+ PathConstants.phonePlatPath 
					+ "?role="+ buildParams(context, RequestTypes.rolePage, requestObject)+ "&data="+ buildParams(context,requestType,requestObject);
			break;
		case RequestTypes.loginPageWithStudent:
			url = domain.getPat_url()+ PathConstants.phonePlatPath 
			+"?role="+ buildParams(context, RequestTypes.rolePage, requestObject)+ "&data="+ buildParams(context,requestType,requestObject);
			break;
		case RequestTypes.pkglPage:
			url = domain.getGl_url() + PathConstants.pkglPath + "?data=" + buildParams(context, requestType, requestObject);
			break;
		case RequestTypes.cjglPage:
			url = domain.getGl_url() + PathConstants.cjglPath + "?data=" + buildParams(context, requestType, requestObject);
			break;
		case RequestTypes.homeworkList:
			url = domain.getTqms_url() + "/tqms/mobile/homework/homeworklist/homeworkIndex.action";
			break;
		case RequestTypes.studentHomeworkInfo:
			url = domain.getTqms_url() + "/online/mobile/interface/studentHomeWorkInfo.action";
			break;
		case RequestTypes.homeworkRedNum:
			url = domain.getTqms_url() + "/tqms/mobile/interface/homeWorkRedNum.action";
			break;
		case RequestTypes.courseJobFeedback:
			url = domain.getPls_url() + "/interface/getCourseJobFkByJobId.do";
			break;
		}
		return url;
	}
	
	/**
	 * Encrypts original with DesCipher under the given key, then URL-encodes the cipher text as
	 * UTF-8 so it fits in a query string. If the encoding step fails, the unencoded cipher text is
	 * returned.
	 */
	public static String encryptAndEncode(String original, String key) {

		String urlencryptData = null;
		DesCipher des = new DesCipher(Cipher.ENCRYPT_MODE, original);
		des.setKey(key);
		urlencryptData = des.encrypt();
		Logger.logInfo(" old data: " + original);
		Logger.logInfo("3des data: " + urlencryptData);
		try {
			urlencryptData = URLEncoder.encode(urlencryptData, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		Logger.logInfo("urf8 encode: " + urlencryptData);

		return urlencryptData;

	}
	
	public static String buildParams(Context context,int requestType,Object requestObject){
		String params = "";
		String jsonData = "";
		switch (requestType) {
		case RequestTypes.loginPage:
			if(requestObject != null){
				// requestObject must be a List of ClassItem here; anything else throws
				// ClassCastException.
				List<ClassItem> classes = (List<ClassItem>)requestObject;
				JSONObject jsonObject = new JSONObject();
				JSONArray items = new JSONArray();
				try {
					for (ClassItem classItem : classes) {
						JSONObject item = new JSONObject();
						item.put("SchoolId", classItem.getSchoolId());
						item.put("GradeId", classItem.getGradeId());
						item.put("ClassId",classItem.getClassId());
						items.put(item);
					}
					jsonObject.put("ClassList", items);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Produces {"ClassList":[{"SchoolId":…,"GradeId":…,"ClassId":…},…]}. With a null
				// requestObject, jsonData stays empty and that empty text is what gets encrypted.
				jsonData = jsonObject.toString();
			}
			params = encryptAndEncode(jsonData, desKeyPrimary);
			break;
		case RequestTypes.loginPageWithStudent:
			String mobileNumber = UserDbUtil.getCurrentUser(context).getMobile();
			JSONObject loginJsonObject = new JSONObject();
			try {
				loginJsonObject.put("mobileNumber", mobileNumber);
				// stuCode is added only when the cached student number is non-empty, so the JSON
				// may hold mobileNumber alone.
				String stuCode = UserCache.getStudentNumber();
				if(!TextUtils.isEmpty(stuCode)){
					loginJsonObject.put("stuCode", stuCode);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonData = loginJsonObject.toString();
			params = encryptAndEncode(jsonData, desKeyPrimary);
			break;
		case RequestTypes.pkglPage:
		case RequestTypes.cjglPage:
			// without a registered user name no data parameter can be built
			params = "";
			User currentUser = UserDbUtil.getCurrentUser(context);
			if(currentUser != null){
				if(currentUser.getRegisterName() != null){
					// Builds plain text such as
					// userName=NAME&userType=1&timestamp=MILLIS&mobile=NUMBER and encrypts it with
					// the secondary key. userType is 1 when the user's type equals the default
					// role and 2 otherwise. With no user or no register name, params stays empty
					// and the URL ends in "?data=".
					String tempData = "userName="+currentUser.getRegisterName();
					if(UserDbUtil.getCurrentUser(context).getType().equals(AppConfig.getInstance().getDefaultRole()))
						tempData += "&userType=1";
					else{
						tempData += "&userType=2";
					}
					tempData += "&timestamp="+Long.toString(System.currentTimeMillis());
					tempData += "&mobile="+currentUser.getMobile();
					params = encryptAndEncode(tempData, desKeySecondary);
					
				}
			}
			break;
		case RequestTypes.rolePage:
			// The role is sent as the encrypted literal "tea" when the user's type equals the
			// default role, and "par" for any other type.
			if(UserDbUtil.getCurrentUser(context).getType().equals(AppConfig.getInstance().getDefaultRole()))
				params = encryptAndEncode("tea", desKeyPrimary);
			else 
				params = encryptAndEncode("par", desKeyPrimary);
			break;
		default:	
			break;
		}
		return params;
	}

}
