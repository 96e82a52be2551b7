/*
 * Queues the student-card requests: residence status, card details and family numbers. Each method
 * fills a `VcomApi` with a 20-second timeout and an address from `ApiUrls`, rewritten by
 * `onCurrentHost` to the current user's host. Most answers go back as raw text through
 * `TextReqest`. Family numbers are read with `FamilyCodeAllParser`, and the lists are written as
 * Gson JSON strings.
 */
package com.ralnodor.hdketang.api.card;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.google.gson.Gson;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.constant.ApiUrls;
import com.ralnodor.hdketang.entity.FamilyCodeAllResult;
import com.ralnodor.hdketang.entity.FamilyNumEntity;
import com.ralnodor.hdketang.parser.FamilyCodeAllParser;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.TextReqest;
import com.valrivel.common.http.request.VCRequest;

import java.util.List;

/**
 * 学生卡 (读联卡/电子学生证) 接口: 学生住校状态、卡信息、亲情号。地址见 constant.ApiUrls。
 * 返回 String 的接口把返回体原样交给 listener, 由界面读取 status / card_type 等字段。
 */
@SuppressWarnings("unchecked")
public class CardInfoApi extends BaseApi {

	/**
	 * In milliseconds, 20 * 1000 = 20000, shared by all requests here.
	 */
	public static final int TIMEOUT = 20 * 1000;

	/** 学生信息 (live_in_school 住校/走读) */
	public static void getStudentInfo(Context context, String studentId, Listener<String> listener,
			ErrorListener errorListener) {
		// Every address goes through `onCurrentHost` so the request reaches the host of the user
		// who is logged in now.
		VcomApi api = new VcomApi(onCurrentHost(ApiUrls.studentInfoUrl));
		api.time_out = TIMEOUT;
		api.addParams("student_id", studentId);
		RequestManager.doRequest(new TextReqest(context, api, listener, errorListener), context);
	}

	/** 修改学生住校状态 */
	public static void setStudentInfo(Context context, String studentId, int liveInSchool, Listener<String> listener,
			ErrorListener errorListener) {
		VcomApi api = new VcomApi(onCurrentHost(ApiUrls.replaceStudentInfoUrl));
		api.time_out = TIMEOUT;
		api.addParams("student_id", studentId);
		// Sent as the caller's int, unchanged.
		api.addParams("live_in_school", liveInSchool);
		api.addParams("user_id", getUserId());
		RequestManager.doRequest(new TextReqest(context, api, listener, errorListener), context);
	}

	/** 卡信息 (card_type, card_no, mobile) */
	public static void getCardInfo(Context context, String studentId, Listener<String> listener,
			ErrorListener errorListener) {
		VcomApi api = new VcomApi(onCurrentHost(ApiUrls.cardInfoUrl));
		api.time_out = TIMEOUT;
		api.addParams("student_id", studentId);
		RequestManager.doRequest(new TextReqest(context, api, listener, errorListener), context);
	}

	/** 一张卡的亲情号 */
	public static void getFamilyNumbers(Context context, String cardNo, Listener<FamilyCodeAllResult> listener,
			ErrorListener errorListener) {
		VcomApi api = new VcomApi(onCurrentHost(ApiUrls.queryFamilyNumUrl));
		api.time_out = TIMEOUT;
		api.addParams("card_no", cardNo);
		RequestManager.doRequest(BaseApi.<FamilyCodeAllResult>newRequest(context, api, listener, errorListener, new FamilyCodeAllParser()), context);
	}

	/** 修改亲情号 (家长在学生卡设置中) */
	public static void setFamilyInfo(Context context, String studentId, String cardNo, List<FamilyNumEntity> familyNums,
			Listener<String> listener, ErrorListener errorListener) {
		VcomApi api = new VcomApi(onCurrentHost(ApiUrls.modifyFamilyNumUrl));
		api.time_out = TIMEOUT;
		api.addParams("student_id", studentId);
		api.addParams("card_no", cardNo);
		// The whole list becomes one form field holding a JSON array string, for example
		// `[{…},{…}]` for two numbers.
		api.addParams("family_nums", new Gson().toJson(familyNums));
		RequestManager.doRequest(new TextReqest(context, api, listener, errorListener), context);
	}

	/** 注册时把家长手机号设为卡的亲情号: userName 为学生账号, sn 为卡号 */
	public static void updateFamilyNumbers(Context context, Object userName, String sn, List<FamilyNumEntity> familyNums,
			Listener<String> listener, ErrorListener errorListener) {
		VcomApi api = new VcomApi(onCurrentHost(ApiUrls.modifyFamilyNumUrl));
		api.time_out = TIMEOUT;
		// Same endpoint as `setFamilyInfo`, but the card is identified by `username` and `card_no`
		// instead of `student_id`. A null user name stays null rather than becoming "null".
		api.addParams("username", userName == null ? null : String.valueOf(userName));
		api.addParams("card_no", sn);
		api.addParams("family_nums", new Gson().toJson(familyNums));
		RequestManager.doRequest(new TextReqest(context, api, listener, errorListener), context);
	}

	/** constant.ApiUrls 的地址换到当前用户的业务主机上 (ApiUrls 在类加载时就固定了主机, 可能早于登录) */
	static String onCurrentHost(String url) {
		// Without a host there is nothing to swap in, so the address is used as given.
		String host = getBaseUrl();
		// Addresses that do not begin with `ApiUrls.baseUrl` are returned unchanged.
		if (url == null || !url.startsWith(ApiUrls.baseUrl) || host == null || host.isEmpty()) {
			return url;
		}
		// Only the prefix is replaced: for base B, host H and address B + "/card/x", the result is
		// H + "/card/x".
		return host + url.substring(ApiUrls.baseUrl.length());
	}
}
