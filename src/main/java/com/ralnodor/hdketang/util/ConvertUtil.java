package com.ralnodor.hdketang.util;

/**
 * 类型转换：与 DateUtil2 不同，这里的转换不抛异常，无法转换时取 0（或给定的默认值）。
 */
public class ConvertUtil {

    /**
     * null gives "null", as String.valueOf does.
     */
    public static String toStr(Object value) {
        return String.valueOf(value);
    }

    /**
     * null gives "".
     */
    public static String toSafeStr(String value) {
        return value == null ? "" : value;
    }

    /**
     * 草稿等本地消息的 id 原样作为 message_id
     */
    public static String toMessageId(String id) {
        return id;
    }

    /**
     * Text that is not a whole number gives defaultValue, e.g. ("12", -1) gives 12 and ("", -1)
     * gives -1.
     */
    public static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int toInt(String value) {
        return parseInt(value, 0);
    }

    /**
     * Numbers are narrowed, other values parsed from their text; anything else gives 0.
     */
    public static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null ? 0 : parseInt(value.toString(), 0);
    }

    /**
     * Whole numbers including negative draft ids such as "-1700000000000"; anything else gives 0.
     */
    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static float toFloat(Object value) {
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        if (value == null) {
            return 0f;
        }
        try {
            return Float.parseFloat(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}
