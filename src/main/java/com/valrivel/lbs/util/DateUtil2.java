/*
 * Formats and parses dates with fixed patterns, keeping one SimpleDateFormat per thread in a
 * ThreadLocal because a shared SimpleDateFormat is not thread-safe. formatRelativeTime parses a
 * "yyyy-MM-dd HH:mm" string and returns a Chinese label relative to now: minutes or hours today,
 * yesterday, the day before, a number of days, or a plain date.
 */
package com.valrivel.lbs.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil2 {
    /**
     * Each thread builds its own format on its first get(); createFormat is reached only through
     * initialValue, and the format uses the default locale and time zone.
     */
    private static final ThreadLocal<SimpleDateFormat> MINUTE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm");
        };
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }
    };
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("yyyy-MM-dd");
        };
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }
    };
    private static final ThreadLocal<SimpleDateFormat> TIME_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("HH:mm");
        };
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }
    };

    private static final ThreadLocal<SimpleDateFormat> FILE_NAME_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("yyyyMMdd_HHmmss");
        };
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }
    };

    public static String formatDateTime(Date date){
        return MINUTE_FORMAT.get().format(date);
    }

    public static Date parseDateTime(String datatimeStr){
        Date date = null;
        try {
            // Only ParseException is caught, so text that does not match the pattern gives null.
            date = MINUTE_FORMAT.get().parse(datatimeStr);
        }catch (ParseException e){

        }
        return date;
    }

    public static String formatRelativeTime(String dateTimeStr){
      String relativeTime = "";
        if(TextUtils.isEmpty(dateTimeStr)){
            return relativeTime;
        }
        long delta = 0;
        Date fileTime = parseDateTime(dateTimeStr);
        if(fileTime == null){
            return relativeTime;
        }
        Calendar nowCal = Calendar.getInstance();
        String todayFormatDate = DATE_FORMAT.get().format(nowCal.getTime());
        String fileFormatDate = DATE_FORMAT.get().format(fileTime);

        // On the same local date, whole hours are shown, e.g. 10:00 seen at 12:59 gives "2小时前";
        // under one hour, less than 5 minutes shows "刚刚" and otherwise "N分钟前". A later time on the
        // same date gives a negative difference and shows "刚刚".
        if(todayFormatDate.equals(fileFormatDate)){
            int deltaH = (int)((nowCal.getTimeInMillis()-fileTime.getTime())/(1000*60*60));
            if(deltaH == 0){
                long deltaM = ((nowCal.getTimeInMillis()-fileTime.getTime())/(1000*60));
                //小于5分钟显示刚刚
                if(deltaM < 5)
                    relativeTime = "刚刚";
                else{
                   relativeTime =  deltaM+"分钟前";
                }
            }else{
                relativeTime = deltaH+"小时前";
            }
        }else {
            // Days are counted by dividing epoch milliseconds by 86,400,000, which gives UTC day
            // numbers rather than local dates. For example, in UTC+8, 23:50 local is 15:50 UTC and
            // 00:10 local the next day is 16:10 UTC, so delta is 0 and the label is "20分钟前".
            long toDay = nowCal.getTimeInMillis()/(1000*60*60*24);
            long fileDay = fileTime.getTime()/(1000*60*60*24);
            delta = toDay-fileDay;

            if(delta == 0){
                int deltaH = (int)((nowCal.getTimeInMillis()-fileTime.getTime())/(1000*60*60));
                if(deltaH == 0){
                    // The difference is held at no less than 1, so this branch never shows "0分钟前".
                    long deltaM = Math.max(((nowCal.getTimeInMillis()-fileTime.getTime())/(1000*60)),1);
                    relativeTime =  deltaM+"分钟前";
                }else{
                    relativeTime = deltaH+"小时前";
                }
            }else if(delta == 1){
                // A delta of 1 or 2 gives a day word plus HH:mm, 3 to 10 gives "N天前" plus HH:mm,
                // and more than 10 gives only the date; a negative delta matches none and returns
                // "".
                relativeTime = "昨天"+" "+TIME_FORMAT.get().format(fileTime);
            }else if(delta == 2){
                relativeTime = "前天"+" "+TIME_FORMAT.get().format(fileTime);
            }else if(delta>2 && delta<=10){
                relativeTime = delta + "天前"+" "+TIME_FORMAT.get().format(fileTime);
            }
            else if(delta>10) {
                relativeTime = DATE_FORMAT.get().format(fileTime);
            }

        }


      return relativeTime;
    }

    public static String formatFileName(Date date){
        // The pattern yyyyMMdd_HHmmss gives digits and an underscore only, with no spaces or
        // colons, and names sort in time order.
        return FILE_NAME_FORMAT.get().format(date);
    }
}
