/*
 * Checks the NumberUtils readers, which turn any text they cannot read into zero or a given
 * default and never throw. It also checks the formatters, which round half up and drop trailing
 * zeros.
 */
package com.cyrotor.cces.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

/** Reading numbers the server sends as text, and the amounts screens show. */
@RunWith(RobolectricTestRunner.class)
public class NumberUtilsTest {

	@Test
	public void unreadableNumbersFallBackAndNothingThrows() {
		assertEquals(12, NumberUtils.parseIntOrZero("12"));
		// Each string here must fail. A leading space is rejected, and so are decimals and a value
		// beyond int range.
		for (String bad : new String[] { null, "", " 3", "1.5", "abc", "99999999999" }) {
			assertEquals(bad, 0, NumberUtils.parseIntOrZero(bad));
			assertEquals(bad, 7, NumberUtils.parseIntOrDefault(bad, 7));
			assertFalse(bad, NumberUtils.isInteger(bad));
		}
		assertTrue(NumberUtils.isInteger("-4"));
		assertEquals(1.5, NumberUtils.parseDoubleOrZero("1.5"), 0);
		// A non-numeric character gives 0.0 rather than NaN or an exception.
		assertEquals(0, NumberUtils.parseDoubleOrZero("元"), 0);
		// parseBigDecimal gives a zero value, not null, for empty or unreadable text, so callers
		// can use signum without a null check.
		assertEquals(0, NumberUtils.parseBigDecimal("").signum());
		assertEquals(0, NumberUtils.parseBigDecimal("x").signum());
	}

	@Test
	public void amountsRoundHalfUpAndDropTrailingZeros() {
		// 2.345 rounds half up to 2.35. 2.50 loses its trailing zero, and 2.999 rounds to 3.00,
		// which prints as "3".
		assertEquals("2.35", NumberUtils.formatTwoPlaces(new BigDecimal("2.345")));
		assertEquals("2.5", NumberUtils.formatTwoPlaces(new BigDecimal("2.50")));
		assertEquals("3", NumberUtils.formatTwoPlaces(new BigDecimal("2.999")));
		// divideHalfUp keeps at least six places: 1 / 3 prints as 0.333333.
		assertEquals("0.333333", NumberUtils.formatSixPlaces(NumberUtils.divideHalfUp(BigDecimal.ONE, new BigDecimal(3))));
		// The expected value 1.13 shows the returned format rounds half up; half-even rounding
		// would have given 1.12.
		assertEquals("1.13", NumberUtils.createNumberFormat("0.00").format(new BigDecimal("1.125")));
	}
}
