/*
 * Key names under which account details, hints, offline course data, push switches, registration
 * choices and other saved values are written and read back. The string, not the constant name, is
 * what gets stored, so changing a string leaves values saved under the old key unreadable.
 */
package com.ralnodor.hdketang.constant;

/**
 * App配置键
 */
public class PrefKeys {
	static final public String STUDENT_ACCOUNT = "student_account";// 学生账号
	static final public String PARENT_ACCOUNT = "parent_account";// 家长账号
	static final public String HINT_CLASS_CHANGE = "app_hints_class_change";//老师端班级列表切换校讯通--提示
	static final public String HINT_STU_PHONE_CHANGE = "app_hints_stu_phone_change";//老师端学生号码切换校讯通--提示
	static final public String TEACHER_HW_PREVIEW_BEAN = "teacher_hw_preview_bean"; //老师端预览作业
	static final public String TEACHER_HW_ONLINE_BEAN = "teacher_hw_online_bean";
	/**
	 * The stored key ends in newdata though the constant name does not; only the string matters
	 * when reading back.
	 */
	static final public String TEACHER_HW_OFFLINE_DATA = "teacher_hw_offline_newdata";//本地新作业数据结构
	static final public String TEACHER_TUOZHAN_FIRST = "teacher_tuozhantisheng_first";//拓展提升是否首次进入
	static final public String OFFLINE_COURSE_NAME = "offline_course_name";//离线包课程名
	/**
	 * Spellings inside keys, such as lessionid here and frist, swith, shool and adertising below,
	 * are the stored names; correcting them would stop earlier saved values from being found.
	 */
	static final public String OFFLINE_DEFAULT_LESSON_ID = "offline_default_lessionid";//离线包默认课程id
	static final public String OFFLINE_DEFAULT_SUBJECT_CODE = "offline_default_subjectCode";//离线包默认课程SubjectCode
	static final public String HW_COST_TIME_FLAG = "hw_costtime_flag";
	static final public String firstTeacherUse = "is_frist_teacher_use";
	static final public String firstParentUse = "is_frist_parent_use";
	static final public String hostApi = "host_api";// IP主机地址
	static final public String areaName = "area_name";
	static final public String pushAudioSwitch = "push_audio_swith";// 是否推送语音
	static final public String pushRingSwitch = "push_ring_swith";// 是否推送铃声
	static final public String pushVibrationSwitch = "push_vibration_swith";// 是否推送振动
	static final public String lastNetBroadcastTime = "last_netbroad_time";// 上次网络广播接收时间
	static final public String loginName = "login_name";
	static final public String studentInfo = "student_info";
	static final public String relationAccountInfo = "relation_account_info";// 家长账号登录后，关联的学生信息
	static final public String advertisingVersion = "adertising_version";// 广告版本
	static final public String registCity = "regist_city";// 注册城市
	static final public String registArea = "regist_area";// 注册区域
	static final public String registSchool = "regist_shool";// 注册学校
	static final public String registGrade = "regist_grade";// 注册年级
	static final public String registClass = "regist_class";// 注册班级
	static final public String individuationSms = "individuation_sms";// 个性化短信
	static final public String parentFriendNewsId="parent_friend_newsid";//家长端好友的新闻ID
	static final public String webAuthenticate="web_authenticate";//付费web验证
	static final public String uploadFlag="upload";//标志是否正在上传
	static final public String bjqClassInfo = "bjq_class_info";
	static final public String bjqRequestTime = "bjq_request_time";
	static final public String tplVersion = "tpl_version";
	static final public String studentCardInfo = "student_card_info";//学生卡信息
	/**
	 * The 0, 1 and 2 codes are the ones StudyModeHelper.getModeName turns into labels and
	 * getStudyModeItems offers for selection.
	 */
	static final public String studentLiveSchool = "student_live_school";//学生住校类型,0--走读，1--住校，2--半走读
}
