/*
 * Number helpers: lenient parsers that catch any exception and return zero or a given default,
 * shared DecimalFormat instances that round half up on API levels above 8, and BigDecimal
 * constants plus a fixed-scale division.
 */
package com.cyrotor.cces.util;

import android.os.Build;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class NumberUtils {
	private static DecimalFormat integerPriceFormat = new DecimalFormat(
			"#0.00");
	private static DecimalFormat integerFormat = new DecimalFormat("#0");
 
	/**
	 * The '#' digits drop trailing zeros, so 2.50 prints as "2.5", and an exact BigDecimal 1.005
	 * rounds half up to "1.01".
	 */
	public static final DecimalFormat twoPlacesFormat = new DecimalFormat("0.##");
	public static final DecimalFormat fourPlacesFormat = new DecimalFormat("0.####");
	public static final DecimalFormat sixPlacesFormat = new DecimalFormat("0.######");
	public final static BigDecimal zero	 = new BigDecimal(0);
	public final static BigDecimal minusOne = new BigDecimal(-1);
	public final static BigDecimal oneHundred = new BigDecimal(100);
	static {
		// The rounding mode is set only above API 8. Below that, these formats keep
		// DecimalFormat's default half-even rounding.
		if (Build.VERSION.SDK_INT > 8) {
			twoPlacesFormat.setRoundingMode(RoundingMode.HALF_UP);
			fourPlacesFormat.setRoundingMode(RoundingMode.HALF_UP);
			sixPlacesFormat.setRoundingMode(RoundingMode.HALF_UP);
		}
	}

	public static final NumberFormat createNumberFormat(String pattern) {
		DecimalFormat f = new DecimalFormat(pattern);
		if (Build.VERSION.SDK_INT > 8) {
			f.setRoundingMode(RoundingMode.HALF_UP);
			f.setRoundingMode(RoundingMode.HALF_UP);
		}
		return f;
	}

	/**
	 * Catching Exception covers both null and malformed text. The input is not trimmed, so " 12"
	 * returns defaultValue.
	 */
	public static final int parseIntOrDefault(String s, int defaultValue) {
		try {
			return Integer.parseInt(s);
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	public static final int parseIntOrZero(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception ex) {
			return 0;
		}
	}

	public static final float parseFloatOrZero(String s) {
		try {
			return Float.parseFloat(s);
		} catch (Exception ex) {
			return 0.0f;
		}
	}

	public static final double parseDoubleOrZero(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception ex) {
			return 0.0d;
		}
	}
	
	public static final BigDecimal parseBigDecimal(final String s){
		// Null or empty input returns the shared zero constant. Text that the BigDecimal
		// constructor rejects, such as "1,000", also returns zero.
		if(s==null || s.length()==0)return zero;
		try{
			return new BigDecimal(s);
		}catch(Exception ex){
			return zero;
		}
	}

	/**
	 * Text outside the int range, such as "2147483648", fails parseInt, so the result is false.
	 */
	public static final boolean isInteger(String s) {
		boolean result = false;
		try {
			Integer.parseInt(s);
			result = true;
		} catch (Exception ex) {
			result = false;
		}
		return result;
	}

	public static final String formatTwoPlaces(BigDecimal value) {
		return twoPlacesFormat.format(value);
	}

	public static final String formatSixPlaces(BigDecimal value) {
		return sixPlacesFormat.format(value);
	}

	/**
	 * Divides a by b with a scale of 16, rounding half up.
	 */
	public static final BigDecimal divideHalfUp(BigDecimal a, BigDecimal b) {
		// With scale 16, dividing 1 by 3 gives 0.3333333333333333. A zero divisor still throws
		// ArithmeticException, which is not caught here.
		return a.divide(b, 16, RoundingMode.HALF_UP);
	}

}
