/*
 * Holds the relative request paths and two absolute URLs used when building page addresses.
 * UrlBuilder.buildUrl picks one constant per request type and joins it to a host taken from the
 * current user's Domain, or uses an absolute URL as the whole address. It then adds the query
 * string. Several constants share the same value, so the request is told apart only by the
 * parameters sent with it.
 */
package com.ralnodor.hdketang.account;

public class ApiPaths {

	/** 帮助页面 */
	public static final String HELP_PAGE_PATH = "/cms/uxin/help.html";

	/** 验证用户密码请求 */
	public static final String VERIFY_AUTH_INFO_PATH = "/sso/verifyAuthInfo?data=";

	/** 查询学生信息 */
	public static final String QUERY_STUDENT_PATH = "/sso/interface/queryStudent.jsp?data=";

	/** 查询用户状态 */
	public static final String QUERY_USER_BUY_STATE_PATH = "/sso/interface/queryUserBuyState.jsp?data=";
	
    public static final String  KLX_SXMB_PATH = "/klx/Klxsxmb/index";
    
    public static final String CLASS_PRACTICE_LIST_PATH = "/tqms/mobile/classpractice/lessionList.action";
    public static final String OWN_CATALOG_MSWK_PATH = "/own/ownCatalog/mswk.action";
    public static final String CATALOG_SEARCH_PATH = "/own/catalog/catalogsearchview.action";
    public static final String YXTF_PATH = "/online/mobile/yxtf/yxtf.action";
    
	/**
	 * The examination endpoint serves many request types; buildUrl tells them apart by the nv
	 * parameter, such as express, selectCourse, examIndex, dxfk or kkxa.
	 */
	public static final String EXAM_ACTION_PATH = "/mobile/examinationAction.do";
	public static final String EXPRESS_ACTION_PATH = "/mobile/examinationAction.do";
    public static final String TEACH_SEND_PAGE_PATH = "/static/html/teach_send.html";
    public static final String QNKF_PAGE_PATH = "/static/html/qnkf.html";
	public static final String SELECT_COURSE_ACTION_PATH = "/mobile/examinationAction.do";
	public static final String LESSON_LIST_PATH = "/tqms/mobile/classpractice/lessionList.action";

	/**
	 * Empty on purpose for buildUrl's type 4104, which builds the whole address as the English
	 * host plus "/mobile".
	 */
	public static final String ENG_MOBILE_PATH = "";
	public static final String EXAM_INDEX_ACTION_PATH = "/mobile/examinationAction.do";
	public static final String DXFK_ACTION_PATH = "/mobile/examinationAction.do";
	public static final String AFTER_CLASS_EXTEND_ACTION_PATH = "/mobile/examinationAction.do";
	public static final String COURSE_JOB_LIST_ACTION_PATH = "/mobile/examinationAction.do";
	public static final String RESOURCE_LESSON_LIST_PATH = "/tqms/mobile/classpractice/lessionList.action";
	public static final String BJTF_LESSON_LIST_PATH = "/tqms/mobile/bjtf/lessionList.action";
	public static final String YJJP_PAGE_PATH = "/static/html/yjjp.html";
	/**
	 * Empty because type 4105 uses PAY_ADMIN_PAGE_URL as the whole address, so appending this path
	 * leaves it unchanged.
	 */
	public static final String PAY_PATH = "";
	public static final String DXRW_ACTION_PATH = "/mobile/examinationAction.do";
	/**
	 * Empty for the same reason: type 4114 uses BEFRIEND_SAVE_URL as the full address.
	 */
	public static final String BEFRIEND_PATH = "";
	public static final String KKXA_ACTION_PATH = "/mobile/examinationAction.do";
	public static final String XSWGWSM_ACTION_PATH = "/mobile/examinationAction.do";
	public static final String LCS_HOMEWORK_LIST_PATH = "/lcs/homework/mobile/getLessionList4M.action";
	public static final String HOMEWORK_INDEX_PATH = "/tqms/mobile/homework/homeworklist/homeworkIndex.action";

	public static final String PRACTICE_LESSON_LIST_PATH = "/tqms/mobile/classpractice/lessionList.action";
	public static final String STUDENT_EXPRESS_ACTION_PATH = "/mobile/examinationAction.do";
	public static final String STUDENT_HOMEWORK_INFO_PATH = "/online/mobile/interface/studentHomeWorkInfo.action";
	public static final String HOMEWORK_RED_NUM_PATH="/tqms/mobile/interface/homeWorkRedNum.action";
	public static final String COURSE_JOB_FK_PATH="/interface/getCourseJobFkByJobId.do";
	public static final String TEACHER_EXPRESS_ACTION_PATH = "/mobile/examinationAction.do";
	public static final String ZZ_ZXZL_PAGE_PATH = "/online/mobile/pages/mzyl/zz_zxzl.jsp";
	public static final String ZZ_CTB_PAGE_PATH = "/online/mobile/pages/ctb/zz_ctb.jsp";

	/**
	 * This is a complete URL, not a path; buildUrl assigns it to the host part and pairs it with
	 * the empty PAY_PATH.
	 */
	public static final String PAY_ADMIN_PAGE_URL = "http://pay.example/phonepay/admin.jsp";
	public static final String MODIFY_PASSWORD_PATH = "/tms/ucUser/uxinModifyUserPwd.do";
	
	/**
	 * A complete URL that, like PAY_ADMIN_PAGE_URL, is used as the host with an empty path.
	 */
	public static final  String BEFRIEND_SAVE_URL = "http://partner.example/Befriend/bbtSave";

}
