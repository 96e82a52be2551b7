package com.valrivel.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

	/** HWCircleActivity: "-1" and a class not chosen mean all classes; a real id restricts the list. */
	@Test
	public void classIdMinusOneOrNoNumberMeansAllClasses() {
		assertEquals(-1, StringUtil.parseClassId("-1"));
		assertEquals(-1, StringUtil.parseClassId(""));
		assertEquals(1203, StringUtil.parseClassId("1203"));
	}

	/** Parsers compare ids and flags parsed from server text; anything unreadable counts as 0. */
	@Test
	public void parseIntReadsNumbersAndTextAndFallsBackToZero() {
		assertEquals(12, StringUtil.parseInt(" 12 "));
		assertEquals(3, StringUtil.parseInt("3.0"));
		assertEquals(7, StringUtil.parseInt(Integer.valueOf(7)));
		assertEquals(0, StringUtil.parseInt("abc"));
		assertEquals(0, StringUtil.parseInt(null));
	}

	/** Registration sends the SMS only to a valid mainland mobile number. */
	@Test
	public void mobileNumbersAreElevenDigitsStartingWithOne() {
		assertTrue(StringUtil.isMobile("13812345678"));
		assertFalse(StringUtil.isMobile("12812345678"));
		assertFalse(StringUtil.isMobile("1381234567"));
	}
}
