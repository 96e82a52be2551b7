/*
 * Wraps the ClassApi calls for the class pages. Each submit first shows the loading state and then
 * sends the request. The reply hides loading and goes to RegisterCallback: onSuccess when success
 * is "1", onErrorMessage with the server's text otherwise, and onError for request failures.
 */
package com.ralnodor.hdketang.contact.classes;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.entity.CommonResponseResult;

/**
 * 所在班级的修改: 老师增加/去掉任教的班级 (设置里的班级列表、选班级), 学生换班。
 * 请求期间页面显示等待; 服务器答复 success 为 "1" 时回调成功, 否则带上服务器的说明回调失败。
 */
public class ClassPresenter {

	/** 增加班级 */
	public static final String OPER_ADD = "A";
	/** 去掉班级 */
	public static final String OPER_DELETE = "D";

	/**
	 * Compared as SUCCESS.equals(...) so that a missing success field counts as a refusal instead
	 * of throwing.
	 */
	private static final String SUCCESS = "1";

	private final RegisterCallback callback;

	/**
	 * @param model 没有单独的 model (调用方传 null), 请求直接走 ClassApi
	 */
	public ClassPresenter(Object model, RegisterCallback callback) {
		this.callback = callback;
	}

	/** 老师增加 ("A") 或去掉 ("D") 一个班级 */
	public void modifyClass(Context context, String operType, String schoolId, String gradeCode,
			String classCode, String classId) {
		// Loading is shown before the request so that both listener() and errorListener() can pair
		// it with hideLoading on every outcome.
		callback.showLoading();
		ClassApi.modifyTeacherClass(context, operType, schoolId, gradeCode, classCode, classId, listener(),
				errorListener());
	}

	/** 在选班级页面里老师提交所选班级 */
	public void submitTeacherClass(Context context, String operType, String schoolId, String gradeCode,
			String classCode, String classId) {
		modifyClass(context, operType, schoolId, gradeCode, classCode, classId);
	}

	/** 学生换到所选的班级 */
	public void submitStudentClass(Context context, String studentAccount, String schoolId, String gradeCode,
			String classCode) {
		callback.showLoading();
		ClassApi.modifyStudentClass(context, studentAccount, schoolId, gradeCode, classCode, listener(),
				errorListener());
	}

	/**
	 * A fresh listener is made for each request, and all of them report to the same callback
	 * field.
	 */
	private Response.Listener<CommonResponseResult> listener() {
		return new Response.Listener<CommonResponseResult>() {
			@Override
			public void onResponse(CommonResponseResult result) {
				callback.hideLoading();
				// Example: {"success":"0","msg":""} takes the else branch and, because msg is
				// empty, reports the fallback text 提交失败.
				if (SUCCESS.equals(result.getSuccess())) {
					callback.onSuccess(result);
				} else {
					String msg = result.getMsg();
					callback.onErrorMessage(TextUtils.isEmpty(msg) ? "提交失败" : msg);
				}
			}
		};
	}

	private Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				callback.hideLoading();
				callback.onError(error);
			}
		};
	}
}
