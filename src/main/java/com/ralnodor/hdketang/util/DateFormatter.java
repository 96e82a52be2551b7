/*
 * Parses timestamps in "yyyy-MM-dd HH:mm:ss" form and turns them into short relative labels in
 * Chinese. Each pattern sits in its own ThreadLocal because SimpleDateFormat keeps mutable state
 * and must not be shared across threads. formatRelative parses with the full pattern, compares
 * calendar days with the day pattern, and labels older times with the hour-minute pattern.
 */
package com.ralnodor.hdketang.util;

import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFormatter {

	private final static ThreadLocal<SimpleDateFormat> dateTimeFormat = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat createFormat() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}

		@Override
		protected SimpleDateFormat initialValue() {
			return createFormat();
		}
	};
	
	private final static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat createFormat() {
			return new SimpleDateFormat("yyyy-MM-dd");
		}

		@Override
		protected SimpleDateFormat initialValue() {
			return createFormat();
		}
	};
	
	private final static ThreadLocal<SimpleDateFormat> timeFormat = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat createFormat() {
			return new SimpleDateFormat("HH:mm");
		}

		@Override
		protected SimpleDateFormat initialValue() {
			return createFormat();
		}
	};
	
	/**
	 * Returns null when the text does not fit the pattern, and formatRelative turns that into an
	 * empty label.
	 */
	public static Date parseDate(String date) {
		try {
			return dateTimeFormat.get().parse(date);
		} catch (ParseException pex) {
			return null;
		}
	}
	
	/**
	 * 格式化指定时间
	 * @param dateStr
	 * @return
	 */
	public static String formatRelative(String dateStr) {
		String relativeDate = "";
		if(TextUtils.isEmpty(dateStr))
			return relativeDate;
		Date date = parseDate(dateStr);
		if(date == null){
			return relativeDate;
		}
		Calendar today = Calendar.getInstance();
		String ymdCurrent = dateFormat.get().format(today.getTime());
		String ymd = dateFormat.get().format(date);
		// Same calendar day: at 10:30, a time of 10:27 gives 3 minutes and "刚刚", 10:20 gives
		// "10分钟前", and 08:00 gives a 2-hour span and "2小时前".
		if(ymdCurrent.equals(ymd)){//当天消息，显示时间差
			int hourSpan = (int)((today.getTimeInMillis() - date.getTime())/(60 * 60 * 1000));	
			if(hourSpan == 0){
				long minSpan = (today.getTimeInMillis() - date.getTime())/(60 * 1000);
				relativeDate = minSpan < 5 ? "刚刚" : minSpan+"分钟前";
			}else {
				relativeDate = hourSpan+"小时前";
			}
		}else{//非当天消息
			// Adding the zone offset before dividing by a day turns both instants into local day
			// numbers, so day boundaries follow the device's time zone; e.g. a message from 23:00
			// yesterday read at 01:00 gives daySpan 1.
			long todayMillis = today.getTimeInMillis() + today.getTimeZone().getOffset(today.getTimeInMillis());
			long dateMillis = date.getTime() + today.getTimeZone().getOffset(date.getTime());
			long currentDays = todayMillis/DateUtils.DAY_IN_MILLIS;
			long  msgDays = dateMillis/DateUtils.DAY_IN_MILLIS;
			int daySpan = (int)(currentDays - msgDays);
			if(daySpan == 0){//同一天展示小时
				int hourSpan = (int)((today.getTimeInMillis() - date.getTime())/(60 * 60 * 1000));	
				if(hourSpan == 0){
					long minSpan = Math.max((today.getTimeInMillis() - date.getTime())/(60 * 1000), 1);
					relativeDate = minSpan+"分钟前";
				}else {
					relativeDate = hourSpan+"小时前";
				}
			}else if(daySpan == 1){//昨天
				relativeDate = "昨天 "+timeFormat.get().format(date);
			}else if(daySpan == 2){//前天
				relativeDate ="前天 "+timeFormat.get().format(date);
			}else if(daySpan > 2 && daySpan <= 10){//10天内
				relativeDate =daySpan+"天前 "+timeFormat.get().format(date);
			}else if(daySpan > 10){
				relativeDate =dateFormat.get().format(date);
			}
		}
		// A negative daySpan, from a time on a later day, matches none of the branches above and
		// returns the empty label.
		return relativeDate;
	}
}
