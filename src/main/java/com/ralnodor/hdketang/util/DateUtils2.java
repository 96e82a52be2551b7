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
     * Null when the text is empty or does not match the pattern.
     */
    public static Date parseDate(String text, String pattern) {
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
        Date date = parseDate(text, fromPattern);
        if (date == null) {
            return text == null ? "" : text;
        }
        return new SimpleDateFormat(toPattern, Locale.getDefault()).format(date);
    }

    public static String formatDateString(String text, String fromPattern, String toPattern) {
        return convertFormat(text, fromPattern, toPattern);
    }
}
