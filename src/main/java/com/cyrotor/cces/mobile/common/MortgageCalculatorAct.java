/*
 * Hosts the mortgage calculator. onCreate puts an input fragment into the content container, and
 * showDetail stacks a new detail fragment on top that carries the input data under "_Data", so the
 * back stack returns to the input. A static instance lets other code reach the activity between
 * onCreate and onDestroy. The nested MortgageAdapter merges two LoanCalculator.LoanInfo loans,
 * business and accumulation, into one repayment schedule with one row per month. It sums each
 * period's payment and interest across both loans and sizes its five columns from measured text.
 */
package com.cyrotor.cces.mobile.common;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.base.BaseFragment;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.LoanCalculator;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.util.TextMeasure;
import com.cyrotor.cces.view.ViewUtils;

import java.text.NumberFormat;

/**
 * 房贷计算器界面。
 */
public class MortgageCalculatorAct extends BaseActivity implements View.OnClickListener {

    private BaseFragment inputFragment;
    private MortgageDetailFragment2 detailFragment;
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * Set in onCreate and reset to null in onDestroy.
     */
    private static MortgageCalculatorAct instance;

    public static MortgageCalculatorAct getInstance() {
        return instance;
    }

    /**
     * 显示房贷详细计算方案。
     *
     * @param dn 输入的贷款相关构造数据。
     */
    public void showDetail(DataNode dn) {
        // 构造计算数据。
        detailFragment = new MortgageDetailFragment2();
        // The input node goes into the fragment's backup under "_Data" before the fragment is
        // added.
        detailFragment.getMyData().putBackup("_Data", dn);
        // The listener is created and registered only on the first call; later calls reuse it
        // instead of adding another.
        if (backStackListener == null) {
            backStackListener = new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                }
            };
            getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        }
        // Using add instead of replace keeps the input fragment underneath. addToBackStack lets
        // the back key pop this detail fragment and show the input again. Each call stacks a fresh
        // fragment.
        getSupportFragmentManager().beginTransaction().add(R.id.__content, detailFragment).addToBackStack("Detail").commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.__content);

        inputFragment = new MortgageCalculatorFragment2();

        // replace removes whatever is in the container before the input form is shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.__content, inputFragment).commit();

        setHideInput(new HideInputChecker() {
            @Override
            public boolean isTouchOutside(View view, MotionEvent event) {
                // Touches are checked against the edit fields the input fragment has registered.
                return checkIfInEditText(inputFragment.getEditList(), event);
            }
        });
        setCanHiddenKeyboard(true);
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and does nothing while the input fragment's isOK returns false;
        // otherwise the base class handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK && !inputFragment.isOK()) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each row is one period, from period 1 up to getCount. The years, principals, rates and
     * repayment type must be set before the list asks for rows, because setYears creates
     * remainingBalance and the column widths are measured only once.
     */
    public static class MortgageAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        /**
         * Column titles in display order. createHeaderView and computeColumnWidths index them 0 to
         * 4.
         */
        public String[] headers = new String[]{"期数", "月还款", "本金", "利息", "剩余本金"};

        private LoanCalculator.LoanInfo accumulationCalc;
        private LoanCalculator.LoanInfo businessCalc;
        /**
         * One formatter is shared by all cells, so widths measured from formatted strings match
         * the text the rows show.
         */
        private NumberFormat numberFormat = NumberUtils.createNumberFormat("0.00");
        /**
         * One remaining balance per row, indexed by position. It stays null until setYears creates
         * it, and getView writes into it.
         */
        private double[] remainingBalance;

        /**
         * Rows and the header are stretched to at least the screen width, so the columns fill the
         * row even when they are narrow.
         */
        private int minWidth = ViewUtils.getScreenWidth();
        private int[] columnWidths;
        private TextView measureView;
        private Context context;

        public double getTotalPayment() {
            // This returns the total amount repaid, principal plus interest.
            // MortgageDetailFragment subtracts the principal to get the interest.
            return businessCalc.getTotalPayment() + accumulationCalc.getTotalPayment();
        }

        public void setBusinessCapital(double businessCapital) {
            businessCalc.setPrincipal(businessCapital);
        }

        /**
         * Both loans get the same term so their periods line up row by row. The balance array is
         * then sized from getCount, which reads the business loan's months.
         */
        public void setYears(int years) {
            businessCalc.setYears(years);
            accumulationCalc.setYears(years);
            remainingBalance = new double[getCount()];
        }

        public void setPaymentMethod(LoanCalculator.RepaymentType type) {
            businessCalc.setRepaymentType(type);
            accumulationCalc.setRepaymentType(type);
        }

        public double getTotalPrincipal() {
            return businessCalc.getPrincipal() + accumulationCalc.getPrincipal();
        }

        /**
         * Periods here start at 1, matching getView, which passes position + 1.
         */
        public double getPaymentAt(int index) {
            return businessCalc.getPaymentForPeriod(index) + accumulationCalc.getPaymentForPeriod(index);
        }

        public void setBusinessInterest(double businessInterest) {
            businessCalc.setAnnualRate(businessInterest);
        }

        /**
         * Widths are measured on first use and shared with getView, so header cells line up with
         * row cells.
         */
        public View createHeaderView() {
            if (columnWidths == null) {
                computeColumnWidths();
            }

            final View v = inflater.inflate(R.layout.mortgage_calculator_detail__item, null);
            ((TextView) v.findViewById(R.id.inner_text)).setText(headers[0]);
            ((TextView) v.findViewById(R.id.inner_text2)).setText(headers[1]);
            ((TextView) v.findViewById(R.id.inner_text3)).setText(headers[2]);
            ((TextView) v.findViewById(R.id.inner_text4)).setText(headers[3]);
            ((TextView) v.findViewById(R.id.inner_text5)).setText(headers[4]);

            ((TextView) v.findViewById(R.id.inner_text)).setWidth(columnWidths[0]);
            ((TextView) v.findViewById(R.id.inner_text2)).setWidth(columnWidths[1]);
            ((TextView) v.findViewById(R.id.inner_text3)).setWidth(columnWidths[2]);
            ((TextView) v.findViewById(R.id.inner_text4)).setWidth(columnWidths[3]);
            ((TextView) v.findViewById(R.id.inner_text5)).setWidth(columnWidths[4]);

            v.setBackgroundColor(Color.parseColor("#d4d4d4"));
            v.setMinimumWidth(minWidth);

            return v;
        }

        public void setAccumulationCapital(double accumulationCapital) {
            accumulationCalc.setPrincipal(accumulationCapital);
        }

        public void computeColumnWidths() {
            // The early return keeps the first measured widths, so changing the loans afterwards
            // does not resize the columns.
            if (columnWidths != null) {
                return;
            }

            measureView = new TextView(context);
            int padding = ViewUtils.dpToPx(4.0F);
            measureView.setTextSize(14);
            measureView.setPadding(padding, padding, padding, padding);

            // Only the first and last periods are sampled. For each, principal is the combined
            // payment minus both loans' interest.
            double firstMonthPayment = businessCalc.getPaymentForPeriod(1) + accumulationCalc.getPaymentForPeriod(1);
            double firstMonthInterest = businessCalc.getInterestForPeriod(1);
            double firstMonthPrincipal = firstMonthPayment - (firstMonthInterest + accumulationCalc.getInterestForPeriod(1));

            int months = businessCalc.getMonths();
            double lastMonthPayment = businessCalc.getPaymentForPeriod(months) + accumulationCalc.getPaymentForPeriod(months);
            double lastMonthInterest = businessCalc.getInterestForPeriod(months);
            double lastMonthPrincipal = lastMonthPayment - (lastMonthInterest + accumulationCalc.getInterestForPeriod(months));
            // maxInterest, maxPrincipal and maxPayment are each the larger of the month-1 and
            // last-month values.
            double maxInterest = lastMonthPayment - lastMonthPrincipal > firstMonthPayment - firstMonthPrincipal ?
                    lastMonthPayment - lastMonthPrincipal : firstMonthPayment - firstMonthPrincipal;
            double maxPrincipal = lastMonthPrincipal > firstMonthPrincipal ? lastMonthPrincipal : firstMonthPrincipal;
            double maxPayment = lastMonthPayment > firstMonthPayment ? lastMonthPayment : firstMonthPayment;

            columnWidths = new int[5];
            // The index column is sized for the label with the highest number, which is the label
            // for period getCount.
            columnWidths[0] = TextMeasure.measureTextWidth(measureView, "第" + getCount() + "期");
            columnWidths[1] = TextMeasure.measureDigitWidth(measureView, numberFormat.format(maxPayment));
            columnWidths[2] = TextMeasure.measureDigitWidth(measureView, numberFormat.format(maxPrincipal));
            columnWidths[3] = TextMeasure.measureDigitWidth(measureView, numberFormat.format(maxInterest));
            // The balance column is sized from the combined principal of both loans.
            columnWidths[4] = TextMeasure.measureDigitWidth(measureView, numberFormat.format(businessCalc.getPrincipal() + accumulationCalc.getPrincipal()));

            // Each column becomes the wider of its sample text and its header, plus 8dp. For
            // example, payment text measuring 60px against a header measuring 45px gives 60px +
            // 8dp.
            int delta = ViewUtils.dpToPx(8.0F);
            int headerWidth = TextMeasure.measureTextWidth(measureView, headers[0]);
            columnWidths[0] = (columnWidths[0] > headerWidth ? columnWidths[0] : headerWidth) + delta;
            headerWidth = TextMeasure.measureTextWidth(measureView, headers[1]);
            columnWidths[1] = (columnWidths[1] > headerWidth ? columnWidths[1] : headerWidth) + delta;
            headerWidth = TextMeasure.measureTextWidth(measureView, headers[2]);
            columnWidths[2] = (columnWidths[2] > headerWidth ? columnWidths[2] : headerWidth) + delta;
            headerWidth = TextMeasure.measureTextWidth(measureView, headers[3]);
            columnWidths[3] = (columnWidths[3] > headerWidth ? columnWidths[3] : headerWidth) + delta;
            headerWidth = TextMeasure.measureTextWidth(measureView, headers[4]);
            columnWidths[4] = (columnWidths[4] > headerWidth ? columnWidths[4] : headerWidth) + delta;
        }

        public void setAccumulationInterest(double accumulationInterest) {
            accumulationCalc.setAnnualRate(accumulationInterest);
        }

        /**
         * Both loans start as new LoanInfo objects and get their values only through the setters.
         */
        public MortgageAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.businessCalc = new LoanCalculator.LoanInfo();
            this.accumulationCalc = new LoanCalculator.LoanInfo();
        }

        @Override
        public int getCount() {
            // The row count is the business loan's month count; setYears keeps the accumulation
            // loan on the same term.
            return businessCalc.getMonths();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated and its cells sized only when no recycled view is given;
            // a recycled view brings back its holder through the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.mortgage_calculator_detail__item, null);
                convertView.setMinimumWidth(minWidth);

                holder = new ViewHolder();
                convertView.setTag(holder);

                /**整理各列的最小宽度*/
                if (columnWidths == null) {
                    computeColumnWidths();
                }

                holder.indexText = (TextView) convertView.findViewById(R.id.inner_text);
                holder.monthlyPaymentText = (TextView) convertView.findViewById(R.id.inner_text2);
                holder.principalPartText = (TextView) convertView.findViewById(R.id.inner_text3);
                holder.interestPartText = (TextView) convertView.findViewById(R.id.inner_text4);
                holder.balanceText = (TextView) convertView.findViewById(R.id.inner_text5);
                holder.indexText.setWidth(columnWidths[0]);
                holder.monthlyPaymentText.setWidth(columnWidths[1]);
                holder.principalPartText.setWidth(columnWidths[2]);
                holder.interestPartText.setWidth(columnWidths[3]);
                holder.balanceText.setWidth(columnWidths[4]);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // position starts at 0, while LoanInfo periods start at 1.
            double business = businessCalc.getPaymentForPeriod(position + 1);
            double accumulation = accumulationCalc.getPaymentForPeriod(position + 1);
            double total = business + accumulation;
            double totalInterest = businessCalc.getInterestForPeriod(position + 1) + accumulationCalc.getInterestForPeriod(position + 1);
            double principal = total - totalInterest;
            // Each row's balance is computed from the total principal and all earlier periods, so
            // rows may be drawn in any order.
            double balance = businessCalc.getPrincipal() + accumulationCalc.getPrincipal();
            // Example: with 100000 total principal and principal parts of 300 and 305 in periods 1
            // and 2, position 1 starts from 100000 - 300 = 99700 and shows 99700 - 305 = 99395.
            // The loop reruns every earlier period, so the work grows with position.
            for (int i = 1; i <= position; i++) {
                balance -= getPaymentAt(i) - (businessCalc.getInterestForPeriod(i) + accumulationCalc.getInterestForPeriod(i));
            }
            remainingBalance[position] = balance - principal;

            holder.indexText.setText("第" + (position + 1) + "期");
            // The principal part goes in the third column and the interest goes
            // in the fourth, matching the header order.
            holder.monthlyPaymentText.setText(numberFormat.format(total));
            holder.principalPartText.setText(numberFormat.format(principal));
            holder.interestPartText.setText(numberFormat.format(total - principal));
            holder.balanceText.setText(numberFormat.format(remainingBalance[position]));

            return convertView;
        }

        private class ViewHolder {
            TextView indexText;
            TextView monthlyPaymentText;
            TextView principalPartText;
            TextView interestPartText;
            TextView balanceText;
        }
    }

}
