/*
 * Checks LoanCalculator's two repayment types against hand-worked figures. Both loans use a 6%
 * yearly rate, which the expected values treat as 0.5% a month.
 */
package com.cyrotor.cces.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.cyrotor.cces.util.LoanCalculator.LoanInfo;
import com.cyrotor.cces.util.LoanCalculator.RepaymentType;

public class LoanCalculatorTest {

	@Test
	public void equalPrincipalFallsEachMonthAndSumsInterestOverAllMonths() {
		// 120000 over 120 months repays 1000 principal a month. Month 1 adds 120000 × 0.005 = 600
		// interest, so it pays 1600.
		LoanInfo loan = LoanCalculator.createLoanInfo(120000, RepaymentType.Principal, 120, 0.06);
		assertEquals(1600, loan.getMonthlyPayment(), 1e-6);
		assertEquals(1600, loan.getPaymentForPeriod(1), 1e-6);
		// Month 120 owes only the last 1000, so its interest is 1000 × 0.005 = 5.
		assertEquals(1000 + 5, loan.getPaymentForPeriod(120), 1e-6);
		assertEquals(5, loan.getInterestForPeriod(120), 1e-6);
		// Interest over all months is 0.005 × 1000 × (120 + 119 + … + 1) = 36300, the same as
		// 0.005 × 120000 × 121 / 2.
		assertEquals(120000 + 0.005 * 120000 * 121 / 2, loan.getTotalPayment(), 1e-6);
	}

	@Test
	public void annuityPaysTheSameEachMonthAndInterestFalls() {
		LoanInfo loan = LoanCalculator.createLoanInfo(100000, RepaymentType.PrincipalAndInterest, 360, 0.06);
		assertEquals(599.55, loan.getMonthlyPayment(), 0.005);
		assertEquals(loan.getMonthlyPayment(), loan.getPaymentForPeriod(200), 1e-9);
		// The first annuity month's interest is 100000 × 0.005 = 500. The rest of the fixed 599.55
		// goes to principal, so later interest falls.
		assertEquals(500, loan.getInterestForPeriod(1), 1e-6);
		assertEquals(loan.getMonthlyPayment() * 360, loan.getTotalPayment(), 1e-6);
	}
}
