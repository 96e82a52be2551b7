/*
 * Static store of per-user data in preferences: template version, SSO auth and upload info,
 * student info, card info and login account, plus app hint texts. Most keys are the current user's
 * id, fetched from UserDbUtil on each call, followed by a fixed suffix. Values are Gson JSON
 * written through PrefUtil. Loaders turn a missing entry, a parse error or an expired token into
 * null. fetchAppHints stores server hint texts under global keys, and the two hint getters fall
 * back to string resources.
 */
package com.ralnodor.hdketang.util;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.database.StudentInfoDao;
import com.ralnodor.hdketang.entity.AppHintsEntity;
import com.ralnodor.hdketang.entity.SSOAuthInfo;
import com.ralnodor.hdketang.entity.SSOUploadInfo;
import com.ralnodor.hdketang.entity.StudentCardInfo;
import com.ralnodor.hdketang.entity.StudentInfo;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.net.request.AppHintsRequester;
import com.valrivel.common.utils.GsonUtil;

public class UserCache {

	/**
	 * Taken once, when the class loads, so every method works against the application context.
	 */
	private static Context appContext = UxinApplication.getContext();

    /**
     * 偏好设置与当前用户关联
     */
    public static int getTplVersion() {
        // Reads and writes use the same user-scoped key, so a version set for one user is not seen
        // by another.
        User user = UserDbUtil.getCurrentUser(appContext);
        return PrefUtil.getIntValue(appContext, user.getUserId() + "tpl_version");
    }

    /**
     * 偏好设置与当前用户关联
     */
    public static void setTplVersion(int v) {
        User user = UserDbUtil.getCurrentUser(appContext);
        PrefUtil.putInt(appContext, user.getUserId() + "tpl_version", v);
    }

    public static void saveAuthInfo(SSOAuthInfo authInfo) {
        if (authInfo != null) {
            try {
                // The save time is stamped before serialising, so it is stored in the JSON along
                // with the token data.
                authInfo.createdTime = System.currentTimeMillis();
                User user = UserDbUtil.getCurrentUser(appContext);
                PrefUtil.putString(appContext, user.getUserId() + "web_authenticate", GsonUtil.toJson(authInfo));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void saveUploadInfo(SSOUploadInfo authInfo) {
        if (authInfo != null) {
            try {
                authInfo.createdTime = System.currentTimeMillis();
                User user = UserDbUtil.getCurrentUser(appContext);
                PrefUtil.putString(appContext, user.getUserId() + "upload", GsonUtil.toJson(authInfo));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public static void saveStudentCardInfo(StudentCardInfo cardInfo) {
        if (cardInfo != null) {
            User user = UserDbUtil.getCurrentUser(appContext);
            // Unlike the auth saves, there is no try/catch here, so a failure in the user lookup
            // or in serialising reaches the caller.
            PrefUtil.putString(appContext, user.getUserId() + "student_card_info", GsonUtil.toJson(cardInfo));
        }
    }

    public static void saveStudentInfo(StudentInfo studentInfo) {
    		User user = UserDbUtil.getCurrentUser(appContext);
    		PrefUtil.putString(appContext, user.getUserId() + "student_info", GsonUtil.toJson(studentInfo));
    }

    /**
     * Returns null when no student info is stored or it cannot be read.
     */
    public static String getStudentNumber() {
    		String studentNumber = null;
		try {
			StudentInfo studentInfo = loadStudentInfo();
			if(studentInfo != null) {
				studentNumber = studentInfo.studentNumber;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    		return studentNumber;
    }
    
    public static String getStudentAccount() {
        String studentAccount = null;
        try {
            // Reads through StudentInfoDao rather than preferences. A null result or any exception
            // yields null.
            studentAccount = StudentInfoDao.getInstance().loadStudentInfo(UxinApplication.getContext()).studentAccount;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return studentAccount;
    }

	/**
	 * 请求回的是数字类型
	 */
	public static String getGradeCode() {
		String gradeCode = null;
		try {
			StudentInfo studentInfo = loadStudentInfo();
			if (studentInfo != null) {
				gradeCode = studentInfo.gradeCode;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gradeCode;
	}

	/**
	 * 请求回的是数字类型
	 */
	public static int getCardType() {
		int cardType = 0;
		try {
			StudentInfo studentInfo = loadStudentInfo();
			if (studentInfo != null && !TextUtils.isEmpty(studentInfo.cardType)) {
				// "3" gives 3. A missing or non-numeric cardType gives 0, because the parse
				// exception is caught.
				cardType = Integer.valueOf(studentInfo.cardType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cardType;
	}

	public static String getRealName() {
		// Falls back to this placeholder when no non-empty name is stored.
		String realName = "未知";
		try {
			StudentInfo studentInfo = loadStudentInfo();
			if (studentInfo != null && !TextUtils.isEmpty(studentInfo.realName)) {
				realName = studentInfo.realName;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return realName;
	}

    public static StudentInfo loadStudentInfo() {
    		StudentInfo studentInfo = null;
		try {
			User user = UserDbUtil.getCurrentUser(appContext);
	        String userInfo = PrefUtil.getString(appContext, user.getUserId() + "student_info");
        	// An empty string, as written by clearStudentInfo, is treated as no record.
        	if (!TextUtils.isEmpty(userInfo)) {
	            studentInfo = GsonUtil.fromJson(userInfo, StudentInfo.class);
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
        return studentInfo;
    }
    
    public static void clearStudentInfo() {
		try {
			User user = UserDbUtil.getCurrentUser(appContext);
			PrefUtil.putString(appContext, user.getUserId() + "student_info", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    public static SSOAuthInfo loadAuthInfo() {
        SSOAuthInfo authInfo = null;
        try {
            User user = UserDbUtil.getCurrentUser(appContext);
            String authInfostr = PrefUtil.getString(appContext, user.getUserId() + "web_authenticate");
            if (!TextUtils.isEmpty(authInfostr)) {
                authInfo = GsonUtil.fromJson(authInfostr, SSOAuthInfo.class);
                // An unparsable or expired token gives null, the same as a missing one, so callers
                // cannot tell these cases apart.
                if (authInfo == null || authInfo.isExpired()) {
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return authInfo;
    }

    public static SSOUploadInfo loadUploadInfo() {
        SSOUploadInfo authInfo = null;
        try {
            User user = UserDbUtil.getCurrentUser(appContext);
            String authInfostr = PrefUtil.getString(appContext, user.getUserId() + "upload");
            if (!TextUtils.isEmpty(authInfostr)) {
                authInfo = GsonUtil.fromJson(authInfostr, SSOUploadInfo.class);
                // Upload info follows the same rule: null when missing, unparsable or expired.
                if (authInfo == null || authInfo.isExpired()) {
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return authInfo;
    }

    public static void clearAuthInfo() {
        try {
            User user = UserDbUtil.getCurrentUser(appContext);
            PrefUtil.putString(appContext, user.getUserId() + "web_authenticate", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static StudentCardInfo loadStudentCardInfo() {
        StudentCardInfo cardInfo = null;
        try {

            User user = UserDbUtil.getCurrentUser(appContext);
            String cardStr = PrefUtil.getString(appContext, user.getUserId() + "student_card_info");
            // Stored card info takes precedence. Otherwise card info is built from the student
            // info's cardType, patCard and concatNumber and saved, so later calls read it
            // directly.
            if (!TextUtils.isEmpty(cardStr)) {
                cardInfo = GsonUtil.fromJson(cardStr, StudentCardInfo.class);
            } else {
                if (loadStudentInfo() != null) {
                    // 构建卡信息
                    StudentInfo studentInfo = loadStudentInfo();
                    cardInfo = new StudentCardInfo();
                    cardInfo.setCard_type(studentInfo.cardType);
                    cardInfo.setCard_no(studentInfo.patCard);
                    cardInfo.setMobile(studentInfo.concatNumber);
                    saveStudentCardInfo(cardInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cardInfo;
    }

    public static void clearStudentCardInfo() {
        User user = UserDbUtil.getCurrentUser(appContext);
        PrefUtil.putString(appContext, user.getUserId() + "student_card_info", "");
    }

    public static String getLoginAccount() {
        User user = UserDbUtil.getCurrentUser(appContext);
        // The user-scoped account is tried first. An empty value falls back to the DAO's student
        // account, which can be null.
        String loginAccount = PrefUtil.getStringOrDefault(appContext, user.getUserId() + "student_account", "");
        if (loginAccount.isEmpty()) {
            loginAccount = getStudentAccount();
        }
        return loginAccount;
    }

    public static void fetchAppHints() {
        // The raw listener casts each response to AppHintsEntity. Only non-empty hints overwrite
        // stored values, so a blank server field keeps the previous text.
        Response.Listener listener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleHints((AppHintsEntity) response);
            }

            public void handleHints(AppHintsEntity hints) {
                if (hints == null) {
                    return;
                }
                if (!TextUtils.isEmpty(hints.zxzbtip)) {
                    PrefUtil.putString(appContext, "app_hints_class_change", hints.zxzbtip);
                }
                if (!TextUtils.isEmpty(hints.change_card_mobile_tip)) {
                    PrefUtil.putString(appContext, "app_hints_stu_phone_change", hints.change_card_mobile_tip);
                }
            }
        };

        // Stored hints change only in handleHints, so a failed request leaves them as they were.
        Response.ErrorListener error = null;
        AppHintsRequester.send(appContext, listener, error);
    }

    public static String getClassChangeHint() {
        // Hint keys are global, not per user. An empty stored value falls back to the bundled
        // string resource.
        String hint = PrefUtil.getStringOrDefault(appContext, "app_hints_class_change", "");
        if (TextUtils.isEmpty(hint)) {
            hint = appContext.getString(R.string.app_hints_class_change);
        }
        return hint;
    }

    public static String getPhoneChangeHint() {
        String hint = PrefUtil.getStringOrDefault(appContext, "app_hints_stu_phone_change", "");
        if (TextUtils.isEmpty(hint)) {
            hint = appContext.getString(R.string.app_hints_stu_phone_change);
        }
        return hint;
    }
}
