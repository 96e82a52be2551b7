/*
 * Static rules for numeric message types and subtypes: membership tests over fixed sets and
 * ranges, title lookups, and rewriting of subtype codes. Methods that take a String mostly convert
 * it with DateUtil2.parseInt before comparing. getCategoryName and normalizeSubtype instead match
 * the exact string, so "01" or " 1" take their default paths there. getMessageTitle is the only
 * method that reads the current user, and isDefaultType is the only instance method.
 */
package com.ralnodor.hdketang.sync;

import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.UserDbUtil;

import java.io.File;
import java.util.Map;

public class MessageTypeHelper {

    public boolean isDefaultType(int messageType) {
        // getAttendanceCode returns 15, which is also listed literally, so the accepted set is 0,
        // 10, 15, 17, 1008 and 10016. 1008 is the same value getOtherCode returns.
        return messageType == 0
                || messageType == getAttendanceCode()
                || messageType == 17
                || messageType == 10016
                || messageType == 15
                || messageType == 1008
                || messageType == 10;
    }

    /**
     * @return 类型是否为1到4之一
     */
    public static boolean isGeneralType(int messageType) {
        return 1 == messageType
                || 2 == messageType
                || 3 == messageType
                || 4 == messageType;
    }

    /**
     * @return 类型是否为105
     */
    public static boolean isSpecialType(String msgType) {
        return DateUtil2.parseInt(msgType) == 105;
    }

    /**
     * @return 判断消息代号是否大于等于5
     */
    public static boolean isMessageCode(String typeCode) {
        // Tests >= 5 after parsing, which is the exact complement of the < 5 test that
        // normalizeCode uses to replace codes with "1".
        return DateUtil2.parseInt(typeCode) >= 5;
    }

    public static int getOtherCode() {
        return 1008;
    }

    /**
     * @param messageType
     * @return 作业
     */
    public static boolean isWorkType(int messageType) {
        return 7 == messageType
                || 18 == messageType;
    }

    /**
     * @param msgType
     * @return 消息分组编码是否在105和111之间
     */
    public static boolean isGroupRange(String msgType) {
        // Both bounds are inclusive: "105" and "111" pass, while "104" and "112" fail.
        return DateUtil2.parseInt(msgType) >= 105
                && DateUtil2.parseInt(msgType) <= 111;
    }

    /**
     * @return 类型是否为6或12
     */
    public static boolean isNewsType(int messageType) {
        return 6 == messageType || 12 == messageType;
    }

    /**
     * @param typeCode messageType
     * @return 判断消息代号是否在125和131之间
     */
    public static boolean isAlternateRange(String typeCode) {
        // Both bounds are inclusive: "125" through "131" pass. Several of these values are also
        // matched by isExtraType or isSpecialNotice.
        return DateUtil2.parseInt(typeCode) >= 125
                && DateUtil2.parseInt(typeCode) <= 131;
    }

    /**
     * These are the same four types, 9, 10, 16 and 18, that MessageNotifyTask.save handles.
     */
    public static boolean isAssignmentType(int messageType) {
        return 10 == messageType
                || 9 == messageType
                || 18 == messageType
                || 16 == messageType;
    }

    public static boolean isClassType(String subtype) {
        // The accepted set is 101 to 111 without 105, plus 113, 118 and 141. The tests for 108,
        // 109 and 110 repeat values already inside the range. Example: "105" and "112" fail, "113"
        // passes.
        int iSubtype = DateUtil2.parseInt(subtype);
        return (DateUtil2.parseInt(subtype) >= 101 && DateUtil2.parseInt(subtype) <= 111 && DateUtil2.parseInt(subtype) != 105) || DateUtil2.parseInt(subtype) == 141 || DateUtil2.parseInt(subtype) == 113 || 118 == iSubtype || 108 == iSubtype || 109 == iSubtype || 110 == iSubtype;
    }

    // 测评反馈标题
    public static String getFeedbackTitle(int messageType) {
        // A type with no case keeps the default 测评反馈, the same title getMessageTitle gives type
        // 20.
        String str = "测评反馈";
        switch (messageType) {
            case 209:
                str = "网上作业催交";
                break;
            case 221:
                str = "错题本";
                break;
            case 222:
                str = "课堂表现反馈";
                break;
            case 223:
                str = "日常表现";
                break;
            case 224:
                str = "知识点反馈";
                break;
        }
        return str;
    }

    public static boolean isExtraType(String typeString) {
        int subtype = DateUtil2.parseInt(typeString);
        // Accepts 121 to 128 inclusive, plus 131, 133, 140 and 142. "129" and "130" fall outside
        // this set and are among the values isSpecialNotice accepts.
        return (DateUtil2.parseInt(typeString) >= 121 && DateUtil2.parseInt(typeString) <= 128) || DateUtil2.parseInt(typeString) == 131 || DateUtil2.parseInt(typeString) == 142 || DateUtil2.parseInt(typeString) == 133 || 140 == subtype;
    }

    public static boolean isSpecialNotice(String message) {
        int subtype = DateUtil2.parseInt(message);
        // Only these four parsed values pass. 136 is also the one code in that list that
        // normalizeSubtype maps to "16".
        return subtype == 129
                || subtype == 130
                || subtype == 138
                || subtype == 136;
    }

    /**
     * @return 出勤记录
     */
    public static int getAttendanceCode() {
        return 15;
    }

    /**
     * @return 获取编码的名称
     */
    public static String getCategoryName(String typeCode) {
        // Matches exact strings only, so "01" gets the default 系统消息. A null typeCode throws
        // NullPointerException, as a String switch does on null.
        String title = "系统消息";
        switch (typeCode) {
            case "1":
                title = "学生考勤";
                break;
            case "2":
                title = "班级圈";
                break;
            case "3":
                title = "学校号";
                break;
            case "4":
                title = "成绩信息";
                break;
        }
        return title;
    }

    /**
     * @param subtype
     * @return 修正子类型
     */
    public static String normalizeSubtype(String subtype) {
        // Folds the parallel 10x/11x and 12x/13x codes onto one small code by their last two
        // digits, so "103" and "123" both give "3". 115, 116, 135 and any other unmatched string
        // come back unchanged, and "501" maps to itself. 141 maps to "1", 142 to "121" and 136 to
        // "16". A null subtype throws on the first equals.
        if (subtype.equals("101")
                || subtype.equals("121")) {
            subtype = "1";
        } else if (subtype.equals("102")
                || subtype.equals("122")) {
            subtype = "2";
        }
        else if (subtype.equals("103")
                || subtype.equals("123")) {
            subtype = "3";
        }
        else if (subtype.equals("104")
                || subtype.equals("124")) {
            subtype = "4";
        }
        else if (subtype.equals("105")
                || subtype.equals("125")) {
            subtype = "5";
        }
        else if (subtype.equals("106")
                || subtype.equals("126")) {
            subtype = "6";
        }
        else if (subtype.equals("107")
                || subtype.equals("127")) {
            subtype = "7";
        }
        else if (subtype.equals("108")
                || subtype.equals("128")) {
            subtype = "8";
        }
        else if (subtype.equals("109")
                || subtype.equals("129")) {
            subtype = "9";
        }
        else if (subtype.equals("110")
                || subtype.equals("130")) {
            subtype = "10";
        }
        else if (subtype.equals("111")
                || subtype.equals("131")) {
            subtype = "11";
        }
        else if (subtype.equals("112")
                || subtype.equals("132")) {
            subtype = "12";
        }
        else if (subtype.equals("113")
                || subtype.equals("133")) {
            subtype = "13";
        }
        else if (subtype.equals("114")
                || subtype.equals("134")) {
            subtype = "14";
        }
        else if (subtype.equals("117")
                || subtype.equals("137")) {
            subtype = "17";
        }
        else if (subtype.equals("118")
                || subtype.equals("138")) {
            subtype = "18";
        }
        else if (subtype.equals("119")
                || subtype.equals("139")) {
            subtype = "19";
        }
        else if (subtype.equals("120")
                || subtype.equals("140")) {
            subtype = "20";
        }
        else if (subtype.equals("501")) {
            subtype = "501";
        }
        else if (subtype.equals("141")) {
            subtype = "1";
        }
        else if (subtype.equals("142")) {
            subtype = "121";
        } else if (subtype.equals("136")) {
            subtype = "16";
        } else if (subtype.equals("502")) {
            // The 50x branches replace the string with DateUtil2.objToString of the number, and
            // "5021" gets the same value as "502".
            subtype = DateUtil2.objToString(502);
        } else if (subtype.equals("5021")) {
            subtype = DateUtil2.objToString(502);
        } else if (subtype.equals("503")) {
            subtype = DateUtil2.objToString(503);
        } else if (subtype.equals("504")) {
            subtype = DateUtil2.objToString(504);
        } else if (subtype.equals("505")) {
            subtype = DateUtil2.objToString(505);
        } else if (subtype.equals("506")) {
            subtype = DateUtil2.objToString(506);
        } else if (subtype.equals("507")) {
            subtype = DateUtil2.objToString(507);
        }
        return subtype;
    }

    /**
     * @return 修正type，小于5时取默认值1
     */
    public static String normalizeCode(String typeCode, Map<String, File> file) {
        // Any code that parseInt reads as below 5 becomes "1", and the rest are returned
        // unchanged. Example: "3" gives "1", while "7" stays "7".
        if (DateUtil2.parseInt(typeCode) < 5) {
            if (file != null) {
                typeCode = "1";
            } else {
                typeCode = "1";
            }
        }
        return typeCode;
    }

    /**
     * @return 获取消息的标题
     */
    public static String getMessageTitle(int type) {
        // Types without a branch, such as 14, 19 or 1008, get 系统消息. Type 8 depends on whether the
        // current user from UserDbUtil is a teacher: teachers get 批假, everyone else 请假.
        String title = "系统消息";
        if (type == 5) {
            title = "每日推荐";
        } else if (type == 6) {
            title = "消息中心";
        } else if (type == 7) {
            title = "消息中心";
        } else if (type == 8) {
            if (UserDbUtil.getCurrentUser(UxinApplication.getContext()).isTeacher()) {
                title = "批假";
            } else {
                title = "请假";
            }
        } else if (type == 9) {
            title = "作业";
        } else if (type == 10) {
            title = "通知";
        } else if (type == 11) {
            title = "拓展作业";
        } else if (type == 12) {
            title = "消息中心";
        } else if (type == 13) {
            title = "消息中心";
        } else if (type == 17) {
            title = "学校号";
        } else if (type == 10016) {
            title = "班级圈";
        } else if (type == getAttendanceCode()) {
            title = "出勤记录";
        } else if (type == 18) {
            title = "作业";
        } else if (type == 16) {
            title = "预习作业";
        } else if (type == 4116) {
            title = "订购通知";
        } else if (type == 20) {
            title = "测评反馈";
        }
        return title;
    }

}
