package com.cyrotor.cces.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

/** The date rules the forms and list filters use. */
public class DateUtilsTest {

	@Test
	public void datesAndDateTimesCompareByTimeAndUnreadableCountsAsEarliest() {
		// a reception date after today is refused, today itself is accepted
		assertTrue(DateUtils.compareDateTimes(DateUtils.nextDay(DateUtils.currentDate()), DateUtils.currentDate()) > 0);
		assertEquals(0, DateUtils.compareDateTimes(DateUtils.currentDate(), DateUtils.currentDate()));
		// an adjust date before the contract date is refused
		assertTrue(DateUtils.compareDateTimes("2026-12-01 09:30", "2026/11/30") > 0);
		assertTrue(DateUtils.compareDateTimes("2026-12-01 09:30", "2026-12-01 09:30:01") < 0);
		assertTrue(DateUtils.compareDateTimes("", "2026-12-01") < 0);
		assertEquals(0, DateUtils.compareDateTimes(null, "abc"));
	}

	@Test
	public void dateArithmeticCrossesMonthAndYearEnds() {
		// "to" of a date range is sent as "< next day", so the whole last day is in
		assertEquals("2027-01-01", DateUtils.nextDay("2026-12-31"));
		assertEquals("2024-03-01", DateUtils.addToDate("2024-02-29 18:00", Calendar.DATE, 1));
		assertEquals("2026-02-28", DateUtils.addToDate("2025-11-30", Calendar.MONTH, 3));
		assertEquals("", DateUtils.addToDate("later", Calendar.DATE, 1));
		assertEquals("2026-12-01 00:00:00", DateUtils.completeDate("2026-12-01"));
		assertEquals("2026-12-01 09:30:00", DateUtils.completeDate("2026/12/01 09:30"));
		assertEquals("未跟进", DateUtils.completeDate("未跟进"));

		String[] week = DateUtils.getWeekRange();
		Calendar monday = Calendar.getInstance();
		monday.setTime(DateUtils.parse(week[0]));
		assertEquals(Calendar.MONDAY, monday.get(Calendar.DAY_OF_WEEK));
		assertTrue(DateUtils.compareDateTimes(week[0], DateUtils.currentDate()) <= 0);
		assertTrue(DateUtils.compareDateTimes(DateUtils.currentDate(), week[1]) <= 0);
		assertEquals(week[1], DateUtils.addToDate(week[0], Calendar.DATE, 6));
	}
}
