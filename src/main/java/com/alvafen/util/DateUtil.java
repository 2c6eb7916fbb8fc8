/*
 * Formats and parses dates with shared static SimpleDateFormat patterns. The parse methods return
 * the current time instead of throwing when the text does not match.
 */
package com.alvafen.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	private static final SimpleDateFormat minuteSecondFormat = new SimpleDateFormat("mm|ss\"");
	private static final SimpleDateFormat hourMinuteSecondFormat = new SimpleDateFormat("HH:mm|ss\"");
	
	public final static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	public final static SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); 
	public final static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	
	public final static String formatNow() {
		return dateTimeFormat.format(new Date());
	}
	
	public final static String formatMinute(Date date) {
		return minuteFormat.format(date);
	}
	
	/**
	 * Expects text in the yyyy-MM-dd HH:mm pattern. On a ParseException it returns the current
	 * moment, so a failed parse looks the same as a successful parse of now.
	 */
	public final static Date parseMinute(String dateStr) {
		Date date;
		try {
			date = minuteFormat.parse(dateStr);
		} catch (ParseException e) {
			date = new Date();
		}
		
		return date;
	}
	
	public final static String formatDate(Date date) {
		return dateFormat.format(date);
	}
	
	public final static Date getNow() {
		return new Date();
	}
	
	/**
	 * Uses the same fallback as parseMinute, but for yyyy-MM-dd. A parsed result has its time
	 * fields at midnight in the default time zone.
	 */
	public final static Date parseDate(String dateStr) {
		Date date;
		try {
			date = dateFormat.parse(dateStr);
		} catch (ParseException e) {
			date = new Date();
		}
		
		return date;
	}
	
	public final static String formatTime(Date date) {
		return timeFormat.format(date);
	}
	
}
