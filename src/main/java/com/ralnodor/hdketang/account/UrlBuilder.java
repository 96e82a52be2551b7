/*
 * Turns a numeric request type into a complete URL for the logged-in user. buildUrl loads the
 * current User and its Domain and defaults to the Domain's pls host. A switch then picks the host,
 * a path from ApiPaths and the query parameters; these come from the user record, UserCache, the
 * parent account and cookies. appendQuery finally joins the host and path and adds form-encoded
 * parameters, plus a random s value unless caching is allowed. The token and student data come
 * from static caches, so those caches must already be filled when a URL is built.
 */
package com.ralnodor.hdketang.account;

import android.content.Context;
import android.text.TextUtils;

import com.ralnodor.hdketang.contact.ParentAccountProvider;
import com.ralnodor.hdketang.database.StudentInfoDao;
import com.ralnodor.hdketang.entity.Domain;
import com.ralnodor.hdketang.entity.SSOAuthInfo;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.util.DigestUtil;
import com.ralnodor.hdketang.util.UserCache;
import com.ralnodor.hdketang.util.WebCookieUtils;
import com.ralnodor.hdketang.util.DesCipher;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class UrlBuilder {
	/**
	 * Charset given to URLEncodedUtils.format, so non-ASCII values such as the Chinese subject
	 * names are percent-encoded as UTF-8 bytes.
	 */
	private static final String CHARSET_NAME = "UTF-8";

	/**
	 * Reads the ut value from the cached SSO auth info; returns null when nothing is cached or ut
	 * is empty.
	 */
	private String getUserToken() {
		SSOAuthInfo info = UserCache.loadAuthInfo();
		if (info != null) {
			if (!TextUtils.isEmpty(info.getUt())) {
				return info.getUt();
			}
		}
		return null;
	}

	/**
	 * With null or empty params the uri comes back untouched: no "?" and no s value, even when
	 * allowCache is false. If an exception is thrown while building, the original uri is returned.
	 */
	protected static String appendQuery(String uri, Map<String, String> params, boolean allowCache) {
		try {
			if (params != null && params.size() != 0) {
				StringBuilder sb = new StringBuilder(128);
				sb.append(uri);
				sb.append("?");
				List<NameValuePair> qparams = new LinkedList<NameValuePair>();
				for (Entry<String, String> item : params.entrySet()) {
					// String.valueOf turns a null value, such as a missing token, into the text
					// "null" in the query.
					qparams.add(new BasicNameValuePair(item.getKey(), String.valueOf(item.getValue())));
				}
				// The order of pairs follows HashMap iteration and is not fixed. For example,
				// {username="a b", nv="express"} on "/x" may give "/x?nv=express&username=a+b".
				sb.append(URLEncodedUtils.format(qparams, CHARSET_NAME));

				// a random value keeps the page from being served from cache
				if (!allowCache) {
					// Adds a fresh random number such as "&s=0.4271" to every call, so two URLs
					// for the same request never match.
					sb.append("&s=" + Math.random());
				}
				uri = sb.toString();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uri;
	}

	/**
	 * Changes the given map and returns that same map. It adds ut, deviceType and deviceInfo, and
	 * the last two come from the WebCookieUtils cookie store.
	 */
	private Map<String, String> addCommonParams(Map<String, String> params) {
		params.put("ut", getUserToken());
		params.put("deviceType", WebCookieUtils.getCookieValue("deviceType"));
		params.put("deviceInfo", WebCookieUtils.getCookieValue("deviceInfo"));
		return params;
	}

	/**
	 * 根据用户和地区区分部分业务系统
	 */
	public String buildUrl(Context context, int url_type) {
		// Returns "" when no user is logged in. url and path start empty, so an unknown type or an
		// empty pls host still yields a defined string.
		String url = "", path = "";
		boolean allowCache = false;

		User user = UserDbUtil.getCurrentUser(context);
		if (user == null) {
			return url + path;
		}
		Domain domain = user.getDomain();
		// The pls host is the default; cases that do not set url (1, 4096, 4098, 4100, 4101) use
		// it.
		url = user.getDomain().getPls_url();
		String areaCode = domain.getAreaCode();

		Map<String, String> params = new HashMap<String, String>();
		// When the pls host is empty the switch is skipped, and the result is "" with no query.
		if (!url.isEmpty() && user != null) {
			String parentAccount = new ParentAccountProvider(context).getParentAccount();
			String username = user.getRegisterName();
			String studentId = UserCache.getStudentNumber();
			String userId = user.getUserId();
			boolean isStudent = user.isStudent();

			String studentAccount = "";
			// Only non-teachers get a student account; teachers keep "" in any case that sends
			// studentAccount.
			if (!user.isTeacher()) {
				studentAccount = UserCache.getStudentAccount();
			}
			Logger.logInfo("username: " + username + "| studentId: " + studentId);
			user.getArea_id();
			boolean isTeacher = user.isTeacher();
			// each url_type selects a host, a path and its query parameters
			switch (url_type) {
			case 1:
				params.put("nv", "express");
				params.put("username", username);
				path = ApiPaths.EXAM_ACTION_PATH;
				break;

			case 2:
				url = domain.getTqms_url();
				path = ApiPaths.CLASS_PRACTICE_LIST_PATH;
				break;

			case 6:
				url = domain.getTqms_url();
				path = ApiPaths.STUDENT_HOMEWORK_INFO_PATH;
				break;

			case 4096:
				params.put("nv", "selectCourse");
				if (!isStudent) {
					params.put("parentId", parentAccount);
				}
				params.put("studentId", studentId);
				path = ApiPaths.EXAM_ACTION_PATH;
				break;

			case 4098:
				params.put("nv", "examIndex");
				if (isTeacher) {
					params.put("username", username);
				} else {
					if (!isStudent) {
						params.put("parentId", parentAccount);
					}
					params.put("studentId", studentId);
				}
				path = ApiPaths.EXAM_ACTION_PATH;
				break;

			case 4100:
				params.put("nv", "dxfk");
				params.put("username", username);
				path = ApiPaths.EXAM_ACTION_PATH;
				break;

			case 4101:
				params.put("nv", "afterClassExtend");

				if (isTeacher) {
					params.put("username", username);
				} else {
					if (!isStudent) {
						params.put("parentId", parentAccount);
					}
					params.put("studentId", studentId);
				}
				path = ApiPaths.EXAM_ACTION_PATH;
				break;

			case 4102:
				url = domain.getLcs_url();
				path = ApiPaths.LCS_HOMEWORK_LIST_PATH;
				break;

			case 4103:
				url = domain.getTqms_url();
				if (!isStudent) {
					params.put("parentId", parentAccount);
				}
				params.put("studentId", studentId);
				path = ApiPaths.ZZ_ZXZL_PAGE_PATH;
				break;

			case 4104:
				// The "/mobile" suffix is on the host here, and ENG_MOBILE_PATH adds nothing.
				url = domain.getEng_url() + "/mobile";
				path = ApiPaths.ENG_MOBILE_PATH;
				break;

			case 4105:
				url = ApiPaths.PAY_ADMIN_PAGE_URL;
				params.put("username", user.getRegisterName());
				params.put("sso", domain.getSso_url().replace("http://", ""));
				path = ApiPaths.PAY_PATH;
				break;

			case 4106:
				url = domain.getPls_url();
				addCommonParams(params);
				params.put("flag", "4");
				params.put("nv", "express");
				path = ApiPaths.EXAM_ACTION_PATH;
				break;

			case 4107:
				url = domain.getPls_url();
				addCommonParams(params);
				params.put("flag", "6");
				params.put("nv", "express");
				path = ApiPaths.EXAM_ACTION_PATH;
				break;

			case 4108:
				url = domain.getTqms_url();
				addCommonParams(params);
				params.put("hType", String.valueOf(1));
				path = ApiPaths.CLASS_PRACTICE_LIST_PATH;
				break;

			case 4109:
				url = domain.getPls_url();
				addCommonParams(params);
				params.put("flag", "8");
				params.put("nv", "express");
				path = ApiPaths.EXAM_ACTION_PATH;
				break;

			case 4111:
				url = domain.getPls_url();
				addCommonParams(params);
				params.put("flag", "5");
				params.put("nv", "express");
				path = ApiPaths.EXAM_ACTION_PATH;
				break;

			case 4112:
				url = domain.getTqms_url();
				if (!isStudent) {
					params.put("parentId", parentAccount);
				}
				params.put("studentId", studentId);
				path = ApiPaths.ZZ_CTB_PAGE_PATH;
				break;

			case 4113:
				url = domain.getTms_url();
				params.put("username", user.getRegisterName());
				path = ApiPaths.MODIFY_PASSWORD_PATH;
				break;

			case 4114: {
				url = ApiPaths.BEFRIEND_SAVE_URL;
				// user details are sent encrypted
				DesCipher cipher = new DesCipher();
				cipher.setMode(1);
				cipher.setKey("YOUR_DES_KEY");
				cipher.setText(user.getRegisterName());
				params.put("username", cipher.getResult());
				cipher.setText(user.getRealName());
				params.put("nickname", cipher.getResult());
				String mobile = user.getMobile();
				// phone is left out entirely when the mobile number is null or empty, rather than
				// sent empty.
				if (!TextUtils.isEmpty(mobile)) {
					cipher.setText(mobile);
					params.put("phone", cipher.getResult());
				}
				params.put("key", DigestUtil.digest("YOUR_API_KEY", "sha-1"));
				params.put("from", "exampleclient");
				path = ApiPaths.BEFRIEND_PATH;
				break;
			}

			case 4117:
				url = domain.getCms_url();
				params.put("username", user.getRegisterName());
				params.put("tel", user.getMobile());
				params.put("area", domain.getAreaName());
				path = ApiPaths.HELP_PAGE_PATH;
				break;

			case 4120:
				url = domain.getTqms_url();
				path = ApiPaths.BJTF_LESSON_LIST_PATH;
				break;

			case 4121:
				url = domain.getTqms_url();
				params.put("ut", getUserToken());
				path = ApiPaths.HOMEWORK_INDEX_PATH;
				break;

			case 4122:
				url = domain.getPls_url();
				addCommonParams(params);
				params.put("flag", "7");
				params.put("nv", "express");
				path = ApiPaths.EXAM_ACTION_PATH;
				break;

			case 4123:
				url = domain.getTqms_url();
				params.put("hType", String.valueOf(0));
				params.put("ut", getUserToken());
				path = ApiPaths.CLASS_PRACTICE_LIST_PATH;
				break;

			case 4124:
				url = domain.getPls_url();
				params.put("nv", "html/teacher/wqCourseJobList");
				addCommonParams(params);
				path = ApiPaths.EXAM_ACTION_PATH;
				break;

			case 4128:
				url = domain.getEng_url();
				path = ApiPaths.KLX_SXMB_PATH;
				break;

			case 4129:
				url = domain.getPls_url();
				params.put("nv", "dxrw");
				// Unlike other student cases, the student id comes from StudentInfoDao and
				// parentId is the user's own register name.
				params.put("studentId", StudentInfoDao.getInstance().loadStudentInfo(context).studentAccount);
				if (!isStudent) {
					params.put("parentId", user.getRegisterName());
				}
				path = ApiPaths.EXAM_ACTION_PATH;
				break;

			case 4131:
				path = ApiPaths.TEACH_SEND_PAGE_PATH;
				url = domain.getApi_url();
				params.put("user_id", userId);
				// allowCache skips the random s value, so repeated requests for this page give the
				// same URL.
				allowCache = true;
				break;

			case 4137: {
				url = domain.getTqms_url();
				params.put("username", studentAccount);
				// Types 4137 to 4139 differ only in subject name and code (0001, 0002, 0003); 4140
				// sends neither.
				params.put("subjectname", "语文");
				params.put("subjectcode", "0001");
				path = ApiPaths.YXTF_PATH;
				break;
			}
			case 4138: {
				url = domain.getTqms_url();
				params.put("username", studentAccount);
				params.put("subjectname", "数学");
				params.put("subjectcode", "0002");
				path = ApiPaths.YXTF_PATH;
				break;
			}
			case 4139: {
				url = domain.getTqms_url();
				params.put("username", studentAccount);
				params.put("subjectname", "英语");
				params.put("subjectcode", "0003");
				path = ApiPaths.YXTF_PATH;
				break;
			}
			case 4140: {
				url = domain.getTqms_url();
				params.put("username", studentAccount);
				path = ApiPaths.YXTF_PATH;
				break;
			}
			case 4141: {
				url = domain.getWk_url();
				params.put("areaCode", domain.getAreaCode());
				path = ApiPaths.OWN_CATALOG_MSWK_PATH;
				break;
			}

			case 4142:
				url = domain.getEng_url();
				path = "/Klx/Cymdict/index";
				break;

			case 4143:
				url = domain.getEng_url();
				path = "/Klx/Dictm/index";
				break;

			case 4145: {
				url = domain.getPls_url();
				path = ApiPaths.EXAM_ACTION_PATH;
				params.put("nv", "kkxa");
				params.put("studentId", studentAccount);
				if (!isStudent) {
					params.put("parentId", parentAccount);
				}
				break;
			}
			case 4146: {
				url = domain.getPls_url();
				path = ApiPaths.EXAM_ACTION_PATH;
				params.put("nv", "xswgwsm");
				params.put("studentId", studentAccount);
				if (!isStudent) {
					params.put("parentId", parentAccount);
				}
				break;
			}

			case 4147: {
				url = domain.getWk_url();
				path = ApiPaths.CATALOG_SEARCH_PATH;
				break;
			}

			case 4148: {
				url = domain.getApi_url();
				path = ApiPaths.QNKF_PAGE_PATH;
				params.put("user_name", username);
				allowCache = true;
				break;
			}

			case 4149:
				url = domain.getApi_url();
				if (!isStudent) {
					params.put("parentId", parentAccount);
				}
				params.put("studentId", studentId);
				params.put("ut", getUserToken());
				params.put("areaCode", areaCode);
				path = ApiPaths.YJJP_PAGE_PATH;
				break;

			// An unmatched type keeps the pls host, an empty path and no parameters, so the bare
			// pls URL is returned.
			default:
				break;
		}

		}

		// For the absolute-URL cases (4105, 4114) path is empty, so url stays the complete
		// address.
		url = url + path;
		// Caching is off unless the chosen case set allowCache, which 4131 and 4148 do.
		url = appendQuery(url, params, allowCache);
		return url;
	}
}
