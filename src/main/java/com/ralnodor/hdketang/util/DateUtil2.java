package com.ralnodor.hdketang.util;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 日期、字符串与数值转换工具
 *
 * The number conversions behave like the JDK ones they stand for: toInt/parseInt throw
 * NumberFormatException on text that is not a number (callers catch it), unboxing a null Integer
 * throws. Only toIntOrDefault falls back to a default.
 */
public class DateUtil2 {

    /** 人名高亮颜色 */
    private static final int NAME_COLOR = 0xFF3F6A9B;

    private static final Pattern MOBILE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern PHONE_PATTERN = Pattern.compile("^[0-9+\\-]{3,20}$");

    // ---------- 日期 ----------

    public static String format(Date date, String pattern) {
        return formatDate(date, pattern);
    }

    /**
     * A null date gives "".
     */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Date of a text in the pattern (as DateUtils2.parseDate gives it); null when it does not
     * match.
     */
    public static Date formatDate(String text, String pattern) {
        return parseDate(text, pattern);
    }

    /**
     * Unparseable or empty text gives null.
     */
    public static Date parseDate(String text, String pattern) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date parse(String text, String pattern) {
        return parseDate(text, pattern);
    }

    /**
     * 时间戳转为文件名用的时间串，如 20240131_081502
     */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date(millis));
    }

    // ---------- 字符串 ----------

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String safeString(String s) {
        return nullToEmpty(s);
    }

    public static String checkString(String s) {
        return nullToEmpty(s);
    }

    /**
     * Removes every blank, tab and line break, e.g. " 12 34\n" gives "1234".
     */
    public static String cleanText(String s) {
        if (s == null) {
            return "";
        }
        return s.replaceAll("\\s", "");
    }

    /**
     * Trimmed text; a null id throws, which callers treat as "not the same".
     */
    public static String normalize(String s) {
        return s.trim();
    }

    public static String normalizeId(String id) {
        return nullToEmpty(id).trim();
    }

    public static String asString(int value) {
        return String.valueOf(value);
    }

    public static String asString(Object value) {
        return String.valueOf(value);
    }

    public static String asString(Editable value) {
        return value == null ? "" : value.toString();
    }

    public static String asString(String value) {
        return String.valueOf(value);
    }

    public static String toStr(int value) {
        return String.valueOf(value);
    }

    public static String toStr(Integer value) {
        return String.valueOf(value);
    }

    public static String toText(Object value) {
        return String.valueOf(value);
    }

    public static String toText(int value) {
        return String.valueOf(value);
    }

    public static String toText(Editable value) {
        return value == null ? "" : value.toString();
    }

    public static String valueOf(Object value) {
        return String.valueOf(value);
    }

    public static int valueOf(int value) {
        return Integer.valueOf(value);
    }

    public static String objToString(int value) {
        return String.valueOf(value);
    }

    /**
     * A null value gives null, not "null".
     */
    public static String objectToString(Object value) {
        return value == null ? null : value.toString();
    }

    public static String formatValue(int value) {
        return String.valueOf(value);
    }

    /**
     * 点赞/评论数：null shows "0".
     */
    public static String formatCount(Object count) {
        return count == null ? "0" : String.valueOf(count);
    }

    public static String createMessageId(String id) {
        return id;
    }

    public static String toMessageId(String id) {
        return id;
    }

    public static String parseId(String id) {
        return id;
    }

    public static String toIdValue(String id) {
        return id;
    }

    public static String getSessionTime(String sessionId) {
        return sessionId;
    }

    public static String toKey(String key) {
        return key;
    }

    /**
     * Map as a JSON object, e.g. {"leavestarttime":"..."}.
     */
    public static String mapToString(Map<String, Object> map) {
        return new Gson().toJson(map);
    }

    /**
     * "name" + text with the name coloured, e.g. 张三:评语.
     */
    public static CharSequence buildNameText(Context context, String name, String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String n = nullToEmpty(name);
        builder.append(n);
        builder.setSpan(new ForegroundColorSpan(NAME_COLOR), 0, n.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(nullToEmpty(text));
        return builder;
    }

    /**
     * First match of the regular expression, or null.
     */
    public static String findMatch(String text, String regex) {
        if (text == null) {
            return null;
        }
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    // ---------- 文件名 ----------

    /**
     * Last path segment, e.g. /a/b/c.mp3 gives c.mp3.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * Lower-case extension without the dot, e.g. a/b.MP3 gives mp3; "" when there is none.
     */
    public static String getFileSuffix(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static String getFileExtension(String path) {
        return getFileSuffix(path);
    }

    // ---------- 数值 ----------

    /**
     * 0 when s is not a number (or null): ChatDetailActivity and MessageListAdapter2 treat any id that
     * does not parse to a positive number as not a group.
     */
    public static int toInt(String s) {
        return toIntOrDefault(s, 0);
    }

    public static int toInt(Integer value) {
        return value;
    }

    public static int toInt(int value) {
        return value;
    }

    /**
     * Numbers are taken as they are (a long or double is narrowed), anything else is parsed from
     * its text.
     */
    public static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return toInt(String.valueOf(value));
    }

    public static int asInt(Integer value) {
        return value;
    }

    /** Same as toInt(String): 0 when s is not a number. */
    public static int parseInt(String s) {
        return toIntOrDefault(s, 0);
    }

    public static int toIntOrDefault(String s, int defaultValue) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int toSubject(String code) {
        return Integer.parseInt(code.trim());
    }

    public static long toLong(String s) {
        return Long.parseLong(s.trim());
    }

    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return toLong(String.valueOf(value));
    }

    public static long parseIdValue(String id) {
        return Long.parseLong(id.trim());
    }

    /**
     * Number of ids in a comma separated list, blanks skipped: "1,2,,3" gives 3.
     */
    public static int countIds(String ids) {
        int count = 0;
        if (ids == null) {
            return 0;
        }
        for (String part : ids.split(",")) {
            if (part.trim().length() > 0) {
                count++;
            }
        }
        return count;
    }

    public static int countQuestions(String ids) {
        return countIds(ids);
    }

    // ---------- 校验 ----------

    /**
     * Mainland mobile number: 11 digits starting with 13..19.
     */
    public static boolean isMobileNumber(String s) {
        return s != null && MOBILE_PATTERN.matcher(s.trim()).matches();
    }

    /**
     * Digits with optional + and -, e.g. 010-12345678.
     */
    public static boolean isPhoneNumber(String s) {
        return s != null && PHONE_PATTERN.matcher(s.trim()).matches();
    }
}
