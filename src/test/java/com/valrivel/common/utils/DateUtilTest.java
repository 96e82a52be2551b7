package com.valrivel.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class DateUtilTest {

	/** HWSendActivity reads a shown deadline back with "yyyy-MM-dd HH:mm"; 0 would reject the homework. */
	@Test
	public void deadlineTextParsesBackToTheSameMinute() throws Exception {
		Calendar calendar = Calendar.getInstance();
		calendar.set(2026, Calendar.DECEMBER, 17, 8, 5, 42);
		String text = DateUtil.getCurDateOther(calendar.getTimeInMillis());

		assertEquals("2026-12-17 08:05", text);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		assertEquals(calendar.getTimeInMillis(), new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text).getTime());
	}

	/** The recent-homework window: create_at texts of the last 7 days sort between start and end. */
	@Test
	public void recentWindowStartsSevenDaysBackInCreateAtForm() {
		Calendar now = Calendar.getInstance();
		now.set(2026, Calendar.MARCH, 3, 14, 30, 0);
		String start = DateUtil.dateSub(now.getTime(), -7);
		String end = DateUtil.getDateStrFromDate(now.getTime(), "yyyy-MM-dd 23:59:59");

		assertEquals("2026-02-24 14:30:00", start);
		assertTrue("2026-02-25 09:00:00".compareTo(start) > 0 && "2026-03-03 20:00:00".compareTo(end) < 0);
		assertTrue("2026-02-23 23:00:00".compareTo(start) < 0);
	}

	/** HomeworkApi leaves its reminder text empty when create_at is not a date. */
	@Test
	public void convertRewritesDatesAndRejectsOtherText() {
		assertEquals("2016年05月03日", DateUtil.convert("2016-05-03 10:20:00", "yyyy-MM-dd HH:mm:ss", "yyyy年MM月dd日"));
		try {
			DateUtil.convert("yesterday", "yyyy-MM-dd HH:mm:ss", "yyyy年MM月dd日");
			fail("not a date");
		} catch (IllegalArgumentException expected) {
		}
	}
}
