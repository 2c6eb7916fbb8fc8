/*
 * Shows a loan repayment breakdown screen: onActivityCreated takes the "_Data" node from the
 * bundle backup, then initViews binds the title bar and list, and showCalculation builds a
 * MortgageAdapter from that node's raw values. The adapter computes the header summary and also
 * serves as the list adapter, so one object holds both the totals and the per-period rows.
 * initViews must run first, because showCalculation writes into headerLayout and listView.
 */
package com.cyrotor.cces.mobile.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseFragment;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.common.MortgageCalculatorAct.MortgageAdapter;
import com.cyrotor.cces.util.LoanCalculator;
import com.cyrotor.cces.util.NumberUtils;

import java.text.NumberFormat;

public class MortgageDetailFragment2 extends BaseFragment {

    private TextView titleView, backTextView;
    private TextView otherButton;
    private View leftButton;
    private View headerView;
    private LinearLayout headerLayout;
    private ListView listView;

    private DataNode data;
    private MortgageAdapter calculator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent, so layout params from a container are not
        // applied.
        return inflater.inflate(R.layout.mortgage_calculator_detail, null);
    }

    /**
     * 初始化小部件
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.titlebar_title);
        backTextView = (TextView) findViewById(R.id.titlebar_back_text);
        otherButton = (TextView) findViewById(R.id.titlebar_btn_other);
        leftButton = findViewById(R.id.titlebar_btn_left);
        headerLayout = (LinearLayout) findViewById(R.id.layout_header);

        listView = (ListView) findViewById(R.id.list);

        titleView.setText("还款明细");
        backTextView.setText("返回");

        // The click is sent to this fragment's onClick, which pops the back stack.
        leftButton.setOnClickListener(this);

        backTextView.setVisibility(View.VISIBLE);
    }

    private void showCalculation() {
        calculator = new MortgageAdapter(context);
        // Every input comes from data's raw string values, so the node must hold keys such as
        // "years" and "businessCapital" for the totals to mean anything.
        calculator.setYears(NumberUtils.parseIntOrZero(data.getRawValue("years")));
        calculator.setBusinessCapital(NumberUtils.parseDoubleOrZero(data.getRawValue("businessCapital")));
        calculator.setBusinessInterest(NumberUtils.parseDoubleOrZero(data.getRawValue("businessInterest")));
        calculator.setAccumulationCapital(NumberUtils.parseDoubleOrZero(data.getRawValue("accumulationCapital")));
        calculator.setAccumulationInterest(NumberUtils.parseDoubleOrZero(data.getRawValue("accumulationInterest")));
        // The literal is compared first, so a missing PaymentMethod value is handled and falls to
        // PrincipalAndInterest, as does any value other than "Principal".
        calculator.setPaymentMethod("Principal".equals(data.getRawValue("PaymentMethod")) ? LoanCalculator.RepaymentType.Principal : LoanCalculator.RepaymentType.PrincipalAndInterest);

        // Amounts are divided by 10000 to show them in units of ten thousand; for example, a
        // principal of 1,000,000 displays as 100.00.
        NumberFormat dotNumFormat = NumberUtils.createNumberFormat("0.00");
        ((TextView) headerLayout.findViewById(R.id.inner_text)).setText("贷款总额：" + dotNumFormat.format(calculator.getTotalPrincipal() / 10000.0) + "万元");
        ((TextView) headerLayout.findViewById(R.id.inner_text2)).setText("支付利息：" + dotNumFormat.format((calculator.getTotalPayment() - calculator.getTotalPrincipal()) / 10000.0) + "万元");
        ((TextView) headerLayout.findViewById(R.id.inner_text3)).setText("贷款期数：" + calculator.getCount() + "期(" + data.getRawValue("years") + "年)");

        // 等额本金
        if ("Principal".equals(data.getRawValue("PaymentMethod"))) {
            ((TextView) headerLayout.findViewById(R.id.inner_text4)).setText("首月还款：" + dotNumFormat.format(calculator.getPaymentAt(1)) + "元");
            ((TextView) headerLayout.findViewById(R.id.inner_text5)).setText("末月还款：" + dotNumFormat.format(calculator.getPaymentAt(calculator.getCount())) + "元");
            // Only the equal-principal method has a final payment that differs from the first, so
            // this is the only branch that shows a second payment line.
            headerLayout.findViewById(R.id.inner_text5).setVisibility(View.VISIBLE);
        }
        // 等额本息
        else {
            ((TextView) headerLayout.findViewById(R.id.inner_text4)).setText("每月还款：" + dotNumFormat.format(calculator.getTotalPayment() / calculator.getCount()) + "元");
        }

        // The null check keeps repeated calls from adding a second header above the list.
        if (headerView == null) {
            headerView = calculator.createHeaderView();
            ((ViewGroup) listView.getParent()).addView(headerView, 0);
        }
        listView.setAdapter(calculator);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The data must be read before showCalculation runs, since that method reads it without
        // any check.
        data = this.bundle.getBackup().getChild("_Data");

        initViews();
        showCalculation();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_btn_left:
                getFragmentManager().popBackStack();
                break;
        }
    }

}
