package com.ralnodor.hdketang.util;

/**
 * 输入校验
 */
public class ValidateUtil {

    /**
     * null, empty or only whitespace.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * 手机号：11 位，1 开头，第二位 3 到 9
     */
    public static boolean isMobileNumber(String s) {
        return DateUtil2.isMobileNumber(s);
    }
}
