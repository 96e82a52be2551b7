package com.ralnodor.hdketang.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化
 */
public class DateUtils2 {

    /**
     * Local time as yyyy-MM-dd HH:mm:ss, the form create_at columns hold.
     */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Like formatTime with milliseconds, for timing logs: yyyy-MM-dd HH:mm:ss.SSS.
     */
    public static String formatTimestamp(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * The text checked against the pattern and written back in it, e.g. ("2018-1-2 3:04:05",
     * "yyyy-MM-dd HH:mm:ss") gives "2018-01-02 03:04:05". Null when it does not match.
     */
    public static String parseDate(String text, String pattern) {
        Date date = toDate(text, pattern);
        return date == null ? null : new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    static Date toDate(String text, String pattern) {
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Re-formats text from one pattern to another, e.g. ("201801021530", "yyyyMMddHHmm",
     * "yyyy-MM-dd HH:mm") gives "2018-01-02 15:30". Text that does not parse is returned as it is.
     */
    public static String convertFormat(String text, String fromPattern, String toPattern) {
        Date date = toDate(text, fromPattern);
        if (date == null) {
            return text == null ? "" : text;
        }
        return new SimpleDateFormat(toPattern, Locale.getDefault()).format(date);
    }

    public static String formatDateString(String text, String fromPattern, String toPattern) {
        return convertFormat(text, fromPattern, toPattern);
    }
}
