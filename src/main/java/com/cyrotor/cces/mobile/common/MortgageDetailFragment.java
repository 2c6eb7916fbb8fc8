package com.cyrotor.cces.mobile.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.LoanCalculator;
import com.cyrotor.cces.util.NumberUtils;

import java.text.NumberFormat;

/**
 * Shows the repayment detail for the loan input stored in the backup "_Data" node.
 * onActivityCreated reads the node, initView finds the header layout and the list, and
 * loadCalculation passes the parsed values to a MortgageCalculatorAct.MortgageAdapter.
 * loadCalculation then writes a summary into the header texts and binds the list. The same adapter
 * supplies the summary figures and the column header view, so both come from one calculation.
 */
public class MortgageDetailFragment extends MobileBaseFragment {

    private ListView listView;

    private DataNode data;
    private LinearLayout headerLayout;
    private MortgageCalculatorAct.MortgageAdapter adapter;
    private View headerView;

    private void initView() {
        headerLayout = (LinearLayout) findViewById(R.id.layout_header);
        listView = (ListView) findViewById(R.id.list);

        setTitle("还款明细");
        setTitleLeftBtn("返回");
    }

    private void loadCalculation() {
        /**装载数据*/
        adapter = new MortgageCalculatorAct.MortgageAdapter(context);
        // setYears creates the adapter's balance array, so it has to run before the list draws any
        // row.
        adapter.setYears(NumberUtils.parseIntOrZero(data.getRawValue("years")));
        adapter.setBusinessCapital(NumberUtils.parseDoubleOrZero(data.getRawValue("businessCapital")));
        adapter.setBusinessInterest(NumberUtils.parseDoubleOrZero(data.getRawValue("businessInterest")));
        adapter.setAccumulationCapital(NumberUtils.parseDoubleOrZero(data.getRawValue("accumulationCapital")));
        adapter.setAccumulationInterest(NumberUtils.parseDoubleOrZero(data.getRawValue("accumulationInterest")));
        // Only the exact text "Principal" selects the Principal type; any other value, including
        // null, gives PrincipalAndInterest.
        adapter.setPaymentMethod("Principal".equals(data.getRawValue("PaymentMethod")) ? LoanCalculator.RepaymentType.Principal : LoanCalculator.RepaymentType.PrincipalAndInterest);

        // Totals are shown in units of 10000 yuan (万元), so a principal of 1500000 prints as
        // 150.00. The interest shown is the total repaid minus the principal.
        NumberFormat numberFormat = NumberUtils.createNumberFormat("0.00");
        ((TextView) headerLayout.findViewById(R.id.inner_text)).setText("贷款总额：" + numberFormat.format(adapter.getTotalPrincipal() / 10000) + "万元");
        ((TextView) headerLayout.findViewById(R.id.inner_text2)).setText("支付利息：" + numberFormat.format((adapter.getTotalPayment() - adapter.getTotalPrincipal()) / 10000) + "万元");
        ((TextView) headerLayout.findViewById(R.id.inner_text3)).setText("贷款期数：" + adapter.getCount() + "期(" + data.getRawValue("years") + "年)");
        // In Principal mode the first and last monthly payments are shown and the fifth text is
        // made visible. Otherwise the fourth text shows one monthly figure, the total repaid
        // divided by the period count.
        if ("Principal".equals(data.getRawValue("PaymentMethod"))) {
            ((TextView) headerLayout.findViewById(R.id.inner_text4)).setText("首月还款：" + numberFormat.format(adapter.getPaymentAt(1)) + "元");
            ((TextView) headerLayout.findViewById(R.id.inner_text5)).setText("末月还款：" + numberFormat.format(adapter.getPaymentAt(adapter.getCount())) + "元");
            headerLayout.findViewById(R.id.inner_text5).setVisibility(View.VISIBLE);
        } else {
            ((TextView) headerLayout.findViewById(R.id.inner_text4)).setText("每月还款：" + numberFormat.format(adapter.getTotalPayment() / adapter.getCount()) + "元");
        }

        // The column header is added to the list's parent at index 0, so it sits above the list
        // instead of scrolling with it. The null check stops a second header from being added.
        if (headerView == null) {
            headerView = adapter.createHeaderView();
            ((ViewGroup)listView.getParent()).addView(headerView, 0);
        }
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(int type, Bundle bundle) {
        super.onActivityCreated(type, bundle);
        data = this.bundle.getBackup().getChild("_Data");
        if (ifCreateView()) {
            initView();
            loadCalculation();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btn_left:
                back();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mortgage_calculator_detail, null);
    }
}
