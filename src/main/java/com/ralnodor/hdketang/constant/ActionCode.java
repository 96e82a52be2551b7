/*
 * Integer codes that tag each feature entry; HomeItemsProvider stores them in each AppItem it
 * builds for the home screens. Apart from two small values, every code sits in the 0x1000 block.
 * Each ACTION_n name gives the decimal value of its own hex code. All values here are distinct, so
 * one code points to one feature.
 */
package com.ralnodor.hdketang.constant;

/**
 * Action码
 */
public class ActionCode {

    /**
     * Decimal check: 0x101A is 4096 + 26 = 4122, hence ACTION_4122; the same sum holds for every
     * ACTION_41xx name in this class.
     */
    static final public int ACTION_4122  = 0x101A;//云课堂班级
    static final public int ACTION_4123  = 0x101B;//云课堂群组
    static final public int ACTION_4124  = 0x101C;//云课堂好友
    static final public int ACTION_4131  = 0x1023;
    static final public int ACTION_4132  = 0x1024;//个人事务
    static final public int ACTION_4133  = 0x1025;//互动消息
    static final public int ACTION_4134  = 0x1026;//后台管理
    static final public int ACTION_4135  = 0x1027;//云校园
    static final public int ACTION_4136  = 0x1028;//校讯通
    static final public int CHINESE_PRACTICE = 0x1029;//语文提分页面
    static final public int MATH_PRACTICE = 0x102A;//数学提分页面
    static final public int ENGLISH_PRACTICE = 0x102B;//英语提分页面
    static final public int RAISE_MARKS = 0x102C;//有效提分页面
    static final public int MICRO_CLASS = 0x102D;//名师微课页面
    static final public int IDIOM_DICTIONARY = 0x102E;//成语词典
    static final public int ONLINE_DICTIONARY = 0x102F;//在线字典
    static final public int ACTION_4144  = 0x1030;//成绩分析
    static final public int ACTION_4146  = 0x1032;//新十万个为什么
    static final public int ACTION_4147  = 0x1033;//大数据分析
    static final public int ACTION_4148  = 0x1034;//满意度调查
	static final public int ASSISTANT	 = 0x1035;// 智学助手
    static final public int SYNC_LEARNING = 0x1000;//同步学习
    static final public int EXAM_TOPICS = 0x1002;//考试专题
    /**
     * ACTION_1 and ACTION_2 are the only values outside the 0x1000 block, so they cannot clash
     * with the feature codes.
     */
    static final public int ACTION_1 = 0x1;

    static final public int ACTION_4100  = 0x1004;//家长端
    public static final int ACTION_4145 = 0x1031;//可可小爱
    static final public int EXTRACURRICULAR_READING = 0x1005;//课外阅读
    static final public int ACTION_4102  = 0x1006;//考试排行
    static final public int ACTION_4103  = 0x1007;//同步英语
	/**学习模块-----英语同步练*/
    static final public int ENGLISH_SYNC_PRACTICE = 0x1008;
    static final public int ACTION_4105  = 0x1009;//班级通知
    /**
     * Hex counting jumps from 0x1009 to 0x1010, that is from 4105 to 4112; the codes in between
     * are taken by the teacher entries further down.
     */
    static final public int WRONG_QUESTIONS  = 0x1010;//错题本
    
    static final public int ACTION_4113  = 0x1011;//教师考试专题
    static final public int ACTION_4114  = 0x1012;//在线答题
    static final public int TIMETABLE  = 0x1013;//课程表
    static final public int ACTION_4117  = 0x1015;//智慧批阅
    static final public int ACTION_2 = 0x2;/*家长添加好友*/
    static final public int ANALYSIS = 0x1018;//教学分析
    static final public int ACTION_4121  = 0x1019;//清除或当前选择班级
    
    static final public int ACTION_4130  = 0x1022;//属于移动端--风舆情
    static final public int ACTION_4128  = 0x1020;//属于移动端--电子班牌
    static final public int ACTION_4129  = 0x1021;//属于移动端--幸福校园
    
    /**
     *       老师     
     */
    static final public int TEACHING_DESIGN = 0x100A;//教案设计
    static final public int CLASS_TEACHING = 0x100B;//课堂教学
    static final public int TRAINING = 0x100C;//随堂训练
    static final public int CLOUD_DISK = 0x100D;//教学云盘
    
    /**
     * These two carry no label; with TEACHING_DESIGN through CLOUD_DISK (4106 to 4109) they use up
     * 0x100A to 0x100F.
     */
    static final public int ACTION_4110 = 0x100E;
    static final public int ACTION_4111 = 0x100F;
    
    
}
