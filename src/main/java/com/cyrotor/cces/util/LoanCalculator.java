/*
 * Computes mortgage repayments under two schemes. Principal repays an equal share of principal
 * each month plus interest on what is still owed. Any other type uses one fixed annuity payment.
 * createLoanInfo fills a LoanInfo, which stores the annual rate as a monthly rate and derives
 * every figure from principal, months and that rate. Each getter returns 0 when the principal is
 * 0.
 */
package com.cyrotor.cces.util;

import java.io.Serializable;
import java.util.Calendar;

/**
 * 按揭计算器
 * 
 */
public class LoanCalculator {
	public enum RepaymentType {
		Principal, PrincipalAndInterest
	}

	/**
	 * 创建贷款信息
	 * 
	 * @param principal
	 * @param repaymentType
	 * @param months
	 * @param annualRate
	 * @return
	 */
	public static final LoanInfo createLoanInfo(double principal, RepaymentType repaymentType, int months, double annualRate) {
		LoanInfo loanInfo = new LoanInfo();
		loanInfo.setPrincipal(principal);
		loanInfo.setRepaymentType(repaymentType);
		loanInfo.setMonths(months);
		loanInfo.setAnnualRate(annualRate);
		return loanInfo;
	}

	public static class LoanInfo implements Serializable {
		private RepaymentType repaymentType;
		private double principal;
		private int months;
		private double monthlyRate;
		/**
		 * 缓存的总归还额
		 */
		private double totalPayment;

		public LoanInfo() {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
		}

		public double getPrincipal() {
			return principal;
		}

		public void setPrincipal(double principal) {
			this.principal = principal;
		}

		public void setMonths(int months) {
			this.months = months;
		}

		public void setRepaymentType(RepaymentType repaymentType) {
			this.repaymentType = repaymentType;
		}

		public int getMonths() {
			return this.months;
		}

		public void setAnnualRate(double annualRate) {
			// Example: 0.06 gives a monthly rate of 0.005.
			this.monthlyRate = annualRate / 12d;
		}

		public void setYears(int years) {
			this.months = years * 12;
		}

		public double getMonthlyPayment() {
			double result = 0d;
			if (this.principal != 0) {
				switch (repaymentType) {
					case Principal:
						// This charges interest on the full principal, so it equals the first
						// month's payment; getPaymentForPeriod gives the later months. Example:
						// 12000 over 12 months at 0.005 gives 1000+60=1060.
						result = this.principal / months + this.principal * monthlyRate;
						break;
					default:
						// base is (1+r)^n/((1+r)^n-1), written as 1/((1+r)^n-1)+1, which gives the
						// annuity P*r*(1+r)^n/((1+r)^n-1); with a rate of 0 the result is NaN.
						double base = 1d / (Math.pow(monthlyRate + 1, months) - 1) + 1;
						result = this.principal * monthlyRate * base;
						break;
				}
			}
			return result;
		}

		public double getPaymentForPeriod(int period) {
			double result = 0d;
			if (this.principal != 0) {
				switch (repaymentType) {
					case Principal:
						// period counts from 1, and interest is charged on the principal minus the
						// (period-1) shares already repaid. Example: 12000, 12 months, 0.005,
						// period 3 gives 1000+10000*0.005=1050.
						result = this.principal / months + (this.principal - (period - 1) * this.principal / months) * monthlyRate;
						break;
					default:
						double base = 1d / (Math.pow(monthlyRate + 1, months) - 1) + 1;
						result = this.principal * monthlyRate * base;
						break;
				}
			}
			return result;
		}

		public double getTotalPayment() {
			double result = 0d;
			if (this.principal != 0) {
				// The total is computed on the first call and kept, so principal, months, type and
				// rate must all be set before that call; a total that comes out as 0 is computed
				// again on each call.
				if (totalPayment == 0d) {
					switch (repaymentType) {
						case Principal:
							// Total interest is n*(P*r - r*(P/n)*(n-1)/2). Example: 12000, 12,
							// 0.005 gives 12*(60-27.5)=390, for a total of 12390.
							totalPayment = this.principal + months * (this.principal * monthlyRate - monthlyRate * (this.principal / months) * (months - 1) / 2d);
							break;
						default:
							double base = 1d / (Math.pow(monthlyRate + 1, months) - 1) + 1;
							totalPayment = this.principal * monthlyRate * base * months;
							break;
					}
				}
				result = totalPayment;
			}
			return result;
		}

		public double getInterestForPeriod(int period) {
			double result = 0d;
			if (this.principal != 0) {
				switch (repaymentType) {
					case Principal:
						// Example: 12000, 12 months, 0.005 gives 60 in period 1 and 5 in period
						// 12.
						result = (months - period + 1) * this.principal / months * monthlyRate;
						break;
					default:
						// Computes the rate times the balance still owed at the start of the
						// 1-based period: P*((1+r)^n-(1+r)^(period-1))/((1+r)^n-1).
						double numerator = (Math.pow(monthlyRate + 1, months) - Math.pow(monthlyRate + 1, period - 1));
						double denominator = (Math.pow(monthlyRate + 1, months) - 1);
						result = this.principal * monthlyRate * numerator / denominator;
						break;
				}
			}
			return result;
		}
	}
}
