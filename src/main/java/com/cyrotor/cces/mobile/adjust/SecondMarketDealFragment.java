/*
 * Builds an editable form of commission rows for a deal and keeps the derived money fields
 * consistent as values change. onActivityCreated reads the row, its parent data and the deal
 * figures from the bundle backup. refreshList then renders the deal header through
 * DealReportFragment, followed by one view per row from CommissionAdapter. When the commission
 * amount, the rate or either consultant field changes, the adapter's onRowClick recomputes the
 * dependent rows from the deal price, and the static calculateCommission does the same arithmetic
 * from a plain map of deal values. submit validates the form, stores the edits and leaves through
 * back, which clears the active flag so that onDestroy saves the scroll offset only when the
 * fragment is destroyed without back.
 */
package com.cyrotor.cces.mobile.adjust;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseActivity.InputMethodUtils;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.form.FormAdapter;
import com.cyrotor.cces.mobile.form.FormRow;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.MyScrollView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Desc：二级市场转介成交
 */
public class SecondMarketDealFragment extends MobileBaseFragment {

    /**
     * Holds the deal header and the row views; its parent view is used as the scroll view.
     */
    private LinearLayout container;
    private MyScrollView scrollView;
    /**
     * Rebuilt on every refreshList, and submit validates through whichever instance was built
     * last.
     */
    private CommissionAdapter adapter;
    /**
     * Read from _CurType. Below 2 the form edits rowData's Obj children directly; at 2 it edits
     * the copies kept under ROWS in the backup.
     */
    private int curType;
    /**
     * Parent node whose ROWS list receives rowData on submit when curType is below 2.
     */
    private DataNode dataSource;
    private DataNode rowData;

    /**
     * Deal figures (Price, or CommissionIncome_Total with IntroduceCommissionIncome) that serve as
     * the base for rate and amount calculations; when it is null, onRowClick recalculates nothing.
     */
    private DataNode otherOriginalData;
    /**
     * Set true in onActivityCreated and false in back, so onDestroy keeps the scroll offset only
     * when back has not run.
     */
    private boolean active;

    @Override
    public boolean canBackToHome() {
        return false;
    }

    /**
     * Returns true for every touch event.
     */
    @Override
    public boolean deactivationInputMethod(MotionEvent event) {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        // Inflated without a parent; initViews later looks up layout_parent in this view.
        return inflater.inflate(R.layout.public_customer, null);
    }

    private void initViews() {
        setTitle("二级市场转介成交");
        setTitleLeftBtn("返回");
        setTitleRightBtn("确定");
        container = (LinearLayout) findViewById(R.id.layout_parent);
        // The cast requires layout_parent to be a direct child of a MyScrollView in the layout;
        // any other parent makes it throw ClassCastException.
        scrollView = (MyScrollView) container.getParent();
        // Tapping empty space in the form closes the soft keyboard.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodUtils.hideKeyboard(getActivity());
            }
        });
    }

    /**
     * Recomputes the dependent commission rows in place from the figures in deal. Type 0 treats
     * CommissionMoney_Real as the input and derives the rate; any other type treats
     * CommissionPoint as the input and derives the amount. Target rows that are absent are
     * skipped, and an absent input row counts as zero.
     */
    public static final void calculateCommission(HashMap<String, BigDecimal> deal, List<DataNode> rows, int type) {
        BigDecimal price = NumberUtils.zero;
        BigDecimal introductionIncome = NumberUtils.zero;
        // With a Price key, the price also serves as the introduction income; otherwise both
        // income keys are read from the map.
        if (deal.containsKey("Price")) {
            price = deal.get("Price");
            introductionIncome = deal.get("Price");
        } else {
            price = deal.get("CommissionIncome_Total");
            introductionIncome = deal.get("IntroduceCommissionIncome");
        }

        BigDecimal proportion = NumberUtils.zero;
        BigDecimal commissionPoint = NumberUtils.zero;
        BigDecimal commissionMoneyReal = NumberUtils.zero;
        BigDecimal caseCount = NumberUtils.zero;
        if (type == 0) { // 比例计算 (commissionMoneyReal)
            DataNode realNode = FormAdapter.findRowByField(rows, "CommissionMoney_Real");
            if (realNode != null)
                commissionMoneyReal = NumberUtils.parseBigDecimal(realNode.getRawValue("V1"));
            // The rate is a percentage of the price: an amount of 5000 on a price of 200000 gives
            // 5000*100/200000 = 2.5. A zero or negative price yields 0.
            proportion = price.compareTo(NumberUtils.zero) > 0
                    ? (NumberUtils.divideHalfUp(commissionMoneyReal.multiply(NumberUtils.oneHundred), price))
                    : NumberUtils.zero;
            // Case count is the amount divided by the introduction income, 5000/200000 = 0.025 in
            // the example, or 0 when that income is not positive.
            caseCount = introductionIncome.compareTo(NumberUtils.zero) > 0 ? NumberUtils.divideHalfUp(commissionMoneyReal, introductionIncome) : NumberUtils.zero;

            DataNode percentageDataNode = FormAdapter.findRowByField(rows, "CommissionPoint");
            if (percentageDataNode != null)
                percentageDataNode.putValue("V1", NumberUtils.formatSixPlaces(proportion));
        } else { // 实收计算 (实收 proportion)
            DataNode percentageDataNode = FormAdapter.findRowByField(rows, "CommissionPoint");
            if (percentageDataNode != null)
                commissionPoint = NumberUtils.parseBigDecimal(percentageDataNode.getRawValue("V1"));
            // Amount = price * rate / 100, e.g. 200000 * 2.5 / 100 = 5000, written back with two
            // decimals.
            commissionMoneyReal = NumberUtils.divideHalfUp(price.multiply(commissionPoint), NumberUtils.oneHundred);
            caseCount = introductionIncome.compareTo(NumberUtils.zero) > 0 ? NumberUtils.divideHalfUp(commissionMoneyReal, introductionIncome) : NumberUtils.zero;

            DataNode realNode = FormAdapter.findRowByField(rows, "CommissionMoney_Real");
            if (realNode != null)
                realNode.putValue("V1", NumberUtils.formatTwoPlaces(commissionMoneyReal));
        }
        DataNode caseCountNode = FormAdapter.findRowByField(rows, "CaseCount");
        if (caseCountNode != null)
            caseCountNode.putValue("V1", NumberUtils.formatSixPlaces(caseCount));

        // Consultant share = amount * ratio / 100, e.g. 5000 with a ratio of 40 gives 2000. It is
        // written only when both the share row and the ratio row exist.
        DataNode tempNode = FormAdapter.findRowByField(rows, "PriceCommissionMoney");
        DataNode consultantRatioNode = FormAdapter.findRowByField(rows, "CommissionConsultantRatio");
        if (tempNode != null && consultantRatioNode != null) {
            BigDecimal consultantRatio = NumberUtils.parseBigDecimal(consultantRatioNode.getRawValue("V1"));
            tempNode.putValue("V1",
                    NumberUtils.formatSixPlaces(commissionMoneyReal.multiply(NumberUtils.divideHalfUp(consultantRatio, NumberUtils.oneHundred))));
        }

        BigDecimal commissionExpand = NumberUtils.zero;
        DataNode commissionExpandNode = FormAdapter.findRowByField(rows, "CommissionMoney_Expand");
        DataNode commExpandRatioNode = FormAdapter.findRowByField(rows, "CommissionMoney_ExpandPoint");
        BigDecimal expandPoint = NumberUtils.zero;
        if (commExpandRatioNode != null) {
            expandPoint = NumberUtils.parseBigDecimal(commExpandRatioNode.getRawValue("V1"));
        }
        // Expansion and operation amounts are each the amount * their point / 100, and
        // CommissionMoney_Other receives their sum: points of 10 and 5 on 5000 give 500 + 250 =
        // 750. Both are computed even when their own row is absent, because the sum still needs
        // them.
        commissionExpand = NumberUtils.divideHalfUp(commissionMoneyReal.multiply(expandPoint), NumberUtils.oneHundred);
        if (commissionExpandNode != null) {
            commissionExpandNode.putValue("V1", NumberUtils.formatTwoPlaces(commissionExpand));
        }

        BigDecimal commissionOperation = NumberUtils.zero;
        DataNode commissionOperationNode = FormAdapter.findRowByField(rows, "CommissionMoney_Operation");
        DataNode commOperationRatioNode = FormAdapter.findRowByField(rows, "CommissionMoney_OperationPoint");
        BigDecimal operationPoint = NumberUtils.zero;
        if (commOperationRatioNode != null) {
            operationPoint = NumberUtils.parseBigDecimal(commOperationRatioNode.getRawValue("V1"));
        }
        commissionOperation = NumberUtils.divideHalfUp(commissionMoneyReal.multiply(operationPoint), NumberUtils.oneHundred);
        if (commissionOperationNode != null) {
            commissionOperationNode.putValue("V1", NumberUtils.formatTwoPlaces(commissionOperation));
        }

        DataNode commissionOther = FormAdapter.findRowByField(rows, "CommissionMoney_Other");
        if (commissionOther != null) {
            commissionOther.putValue("V1", NumberUtils.formatTwoPlaces(commissionExpand.add(commissionOperation)));
        }
    }

    @Override
    public void onActivityCreated(int viewCreatetion, Bundle savedInstanceState) {
        super.onActivityCreated(viewCreatetion, savedInstanceState);
        if (ifCreateView())
            initViews();
        active = true;
        // All state is read from the bundle backup rather than from fields, so it is restored
        // again whenever the fragment is re-created.
        curType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));
        rowData = bundle.getBackup().getChild("ROW");
        dataSource = bundle.getBackup().getChild("_Data");
        otherOriginalData = bundle.getBackup().getChild("_OtherOriginalData");

        // On the first pass, each Obj child is copied into ROWS, so curType 2 edits reach rowData
        // only when submit writes them back. Later passes keep the existing ROWS together with
        // their edits.
        if (bundle.getBackup().getChildren("ROWS") == null) {
            List<DataNode> original = rowData.getChildren("Obj");
            List<DataNode> rows = new ArrayList<>();
            if (original != null) {
                int size = original.size();
                for (int i = 0; i < size; i++) {
                    rows.add(original.get(i).copy());
                }
            }
            bundle.getBackup().putChildren("ROWS", rows);
        }
        // Runs after the state above is loaded, because refreshList reads curType, rowData and
        // otherOriginalData.
        refreshList();
    }

    /**
     * Form adapter that binds the commission rows and reacts to changes by recomputing related
     * rows; rootRow is the deal data handed over by the fragment.
     */
    private static class CommissionAdapter extends FormAdapter {

        private DataNode rootRow;
        private SecondMarketDealFragment outerFragment;
        private MyScrollView scrollView;

        public CommissionAdapter(SecondMarketDealFragment outerFragment, MyScrollView scrollView, DataNode rootRow, List<DataNode> rows, List<DataNode> footerRows) {
            super(outerFragment, rows, footerRows);
            this.outerFragment = outerFragment;
            this.rootRow = rootRow;
            this.scrollView = scrollView;
            // On a value-change notice, scrolls the row into view, focuses its input and shows a
            // shaking toast with newValue beside the row.
            setListener(new ValueChangeListener() {
                @Override
                public void onValueChanged(DataNode row, String newValue) {
                    FormRow view = getRowView(row);
                    CommissionAdapter.this.scrollView.stopAndScrollTo(0, view.getTop());
                    view.requestInputFocus();
                    DialogUtils.showShakeToast(context, view.getChildAt(0), newValue);
                }
            });
            addIgnoredKey("EmpID");
            addIgnoredKey("DeptID");
        }

        /**
         * Dispatches on the field name in FD1. Changing the amount or the rate recomputes the
         * other one, the case count and the consultant share, and the two consultant fields
         * recompute each other from the current amount. Only the amount and rate branches set
         * change, which also refreshes the expansion, operation and combined other amounts.
         */
        @Override
        public void onRowClick(DataNode row) {
            if (outerFragment.otherOriginalData == null)
                return;

            BigDecimal commissionTotal = NumberUtils.zero;
            boolean change = false;
            String fieldName = row.getRawValue("FD1");
            // Same arithmetic as calculateCommission type 0, but the results go through
            // setRangeValues and refreshRowView so the visible rows update as well.
            if ("CommissionMoney_Real".equals(fieldName)) {
                BigDecimal price = NumberUtils.zero;
                BigDecimal introductionIncome = NumberUtils.zero;
                change = true;
                if (outerFragment.otherOriginalData.getRawValue("Price") != null) {
                    price = NumberUtils.parseBigDecimal(outerFragment.otherOriginalData.getRawValue("Price"));
                    introductionIncome = price;
                } else {
                    price = NumberUtils.parseBigDecimal(outerFragment.otherOriginalData.getRawValue("CommissionIncome_Total"));
                    introductionIncome = NumberUtils.parseBigDecimal(outerFragment.otherOriginalData.getRawValue("IntroduceCommissionIncome"));
                }
                // The edited amount becomes commissionTotal, which the change block below also
                // uses as its base.
                commissionTotal = NumberUtils.parseBigDecimal(row.getRawValue("V1"));
                BigDecimal proportion = price.compareTo(NumberUtils.zero) == 0
                        ? NumberUtils.zero
                        : NumberUtils.divideHalfUp(commissionTotal.multiply(NumberUtils.oneHundred), price);
                BigDecimal caseCount = introductionIncome.compareTo(NumberUtils.zero) == 0
                        ? NumberUtils.zero
                        : NumberUtils.divideHalfUp(commissionTotal, introductionIncome);
                setRangeValues("CaseCount", NumberUtils.formatSixPlaces(caseCount), "");
                setRangeValues("CommissionPoint", NumberUtils.formatSixPlaces(proportion), "");
                DataNode tempNode = FormAdapter.findRowByField(rows, "PriceCommissionMoney");
                DataNode consultantRatioNode = FormAdapter.findRowByField(rows, "CommissionConsultantRatio");
                if (tempNode != null && consultantRatioNode != null) {
                    BigDecimal consultantRatio = NumberUtils.parseBigDecimal(consultantRatioNode.getRawValue("V1"));
                    tempNode.putValue("V1",
                            NumberUtils.formatSixPlaces(commissionTotal.multiply(NumberUtils.divideHalfUp(consultantRatio, NumberUtils.oneHundred))));
                    refreshRowView(tempNode);
                }
            } else if ("CommissionPoint".equals(fieldName)) {
                change = true;
                BigDecimal price = NumberUtils.zero;
                BigDecimal introductionIncome = NumberUtils.zero;
                if (outerFragment.otherOriginalData.getRawValue("Price") != null) {
                    price = NumberUtils.parseBigDecimal(outerFragment.otherOriginalData.getRawValue("Price"));
                    introductionIncome = price;
                } else {
                    price = NumberUtils.parseBigDecimal(outerFragment.otherOriginalData.getRawValue("CommissionIncome_Total"));
                    introductionIncome = NumberUtils.parseBigDecimal(outerFragment.otherOriginalData.getRawValue("IntroduceCommissionIncome"));
                }
                // The edited rate drives the amount: a rate of 2.5 on 200000 gives 5000, displayed
                // with two decimals.
                BigDecimal proportion = NumberUtils.parseBigDecimal(row.getRawValue("V1"));
                commissionTotal = NumberUtils.divideHalfUp(price.multiply(proportion), NumberUtils.oneHundred);
                BigDecimal caseCount = introductionIncome.compareTo(NumberUtils.zero) == 0
                        ? NumberUtils.zero
                        : NumberUtils.divideHalfUp(commissionTotal, introductionIncome);
                setRangeValues("CaseCount", NumberUtils.formatSixPlaces(caseCount), "");
                setRangeValues("CommissionMoney_Real", NumberUtils.formatTwoPlaces(commissionTotal), "");
                DataNode tempNode = FormAdapter.findRowByField(rows, "PriceCommissionMoney");
                DataNode consultantRatioNode = FormAdapter.findRowByField(rows, "CommissionConsultantRatio");
                if (tempNode != null && consultantRatioNode != null) {
                    BigDecimal consultantRatio = NumberUtils.parseBigDecimal(consultantRatioNode.getRawValue("V1"));
                    tempNode.putValue("V1",
                            NumberUtils.formatSixPlaces(commissionTotal.multiply(NumberUtils.divideHalfUp(consultantRatio, NumberUtils.oneHundred))));
                    refreshRowView(tempNode);
                }
            } else if ("CommissionConsultantRatio".equals(fieldName)) {
                DataNode tempNode = FormAdapter.findRowByField(rows, "PriceCommissionMoney");
                if (tempNode != null) {
                    BigDecimal commissionMoneyReal = NumberUtils.zero;
                    // Without a CommissionMoney_Real row the lookup throws, the amount stays zero,
                    // and so the share becomes zero.
                    try {
                        commissionMoneyReal = NumberUtils.parseBigDecimal(FormAdapter.findRowByField(rows, "CommissionMoney_Real").getRawValue("V1"));
                    } catch (Exception ex) {

                    }
                    BigDecimal consultantRatio = NumberUtils.parseBigDecimal(row.getRawValue("V1"));
                    tempNode.putValue("V1",
                            NumberUtils.formatSixPlaces(commissionMoneyReal.multiply(NumberUtils.divideHalfUp(consultantRatio, NumberUtils.oneHundred))));
                    refreshRowView(tempNode);
                }
            } else if ("PriceCommissionMoney".equals(fieldName)) {
                DataNode consultantRatioNode = FormAdapter.findRowByField(rows, "CommissionConsultantRatio");
                if (consultantRatioNode != null) {
                    BigDecimal commissionMoneyReal = NumberUtils.zero;
                    try {
                        commissionMoneyReal = NumberUtils.parseBigDecimal(FormAdapter.findRowByField(rows, "CommissionMoney_Real").getRawValue("V1"));
                    } catch (Exception ex) {

                    }
                    // Reverse of the share formula: ratio = share * 100 / amount, so 2000 on 5000
                    // gives 40, while a zero amount gives a ratio of 0.
                    BigDecimal priceCommissionMoney = NumberUtils.parseBigDecimal(row.getRawValue("V1"));
                    BigDecimal consultantRatio;
                    // the ratio is kept as a percentage of the real commission
                    consultantRatio = commissionMoneyReal.compareTo(NumberUtils.zero) == 0 ? commissionMoneyReal : NumberUtils.divideHalfUp(priceCommissionMoney.multiply(NumberUtils.oneHundred), commissionMoneyReal);
                    consultantRatioNode.putValue("V1", NumberUtils.formatSixPlaces(consultantRatio));
                    refreshRowView(consultantRatioNode);
                }
            }
            if (change) {
                BigDecimal commissionExpand = NumberUtils.zero;
                DataNode commissionExpandNode = FormAdapter.findRowByField(rows, "CommissionMoney_Expand");
                DataNode commExpandRatioNode = FormAdapter.findRowByField(rows, "CommissionMoney_ExpandPoint");
                BigDecimal expandPoint = NumberUtils.zero;
                if (commExpandRatioNode != null) {
                    // Here the point is divided by 100 before multiplying, so divideHalfUp rounds
                    // the rate rather than the product: 10 becomes 0.1 and 5000 * 0.1 = 500.
                    expandPoint = NumberUtils.divideHalfUp(NumberUtils.parseBigDecimal(commExpandRatioNode.getRawValue("V1")), NumberUtils.oneHundred);
                }
                commissionExpand = commissionTotal.multiply(expandPoint);
                if (commissionExpandNode != null) {
                    commissionExpandNode.putValue("V1", NumberUtils.formatTwoPlaces(commissionExpand));
                    // Both the row data and the displayed value are set for the expansion amount.
                    setRangeValues("CommissionMoney_Expand", NumberUtils.formatTwoPlaces(commissionExpand), "");
                }

                BigDecimal commissionOperation = NumberUtils.zero;
                DataNode commissionOperationNode = FormAdapter.findRowByField(rows, "CommissionMoney_Operation");
                DataNode commOperationRatioNode = FormAdapter.findRowByField(rows, "CommissionMoney_OperationPoint");
                BigDecimal operationPoint = NumberUtils.zero;
                if (commOperationRatioNode != null) {
                    operationPoint = NumberUtils.divideHalfUp(NumberUtils.parseBigDecimal(commOperationRatioNode.getRawValue("V1")), NumberUtils.oneHundred);
                }
                commissionOperation = commissionTotal.multiply(operationPoint);
                if (commissionOperationNode != null) {
                    commissionOperationNode.putValue("V1", NumberUtils.formatTwoPlaces(commissionOperation));
                    setRangeValues("CommissionMoney_Operation", NumberUtils.formatTwoPlaces(commissionOperation), "");
                }

                // The row is looked up only to check that it exists; its value is set through
                // setRangeValues as expansion plus operation.
                DataNode commissionOther = FormAdapter.findRowByField(rows, "CommissionMoney_Other");
                if (commissionOther != null) {
                    setRangeValues("CommissionMoney_Other", NumberUtils.formatTwoPlaces(commissionExpand.add(commissionOperation)), "");
                }
            }
        }

        /**
         * For EmpID and DeptID rows, the footer is a copy of the deal data (or an empty node) with
         * the current CommissionMoney_Real value added; every other field uses the default footer.
         */
        @Override
        public DataNode getRowFooter(DataNode row) {
            DataNode result;
            String fieldName = row.getRawValue("FD1");
            if ("EmpID".equals(fieldName)
                    || "DeptID".equals(fieldName)) {
                if (rootRow != null)
                    result = rootRow.copy();
                else
                    result = new DataNode();
                DataNode commRealRow = getRowByField("CommissionMoney_Real");
                if (commRealRow != null)
                    result.putValue("CommissionMoney_Real", commRealRow.getRawValue("V1"));
            } else {
                result = super.getRowFooter(row);
            }
            return result;
        }
    }


    /**
     * Picks the row source by curType, rebuilds the adapter and every view, then restores a saved
     * scroll position once.
     */
    private void refreshList() {
        List<DataNode> original = curType < 2 ? rowData.getChildren("Obj") : bundle.getBackup().getChildren("ROWS");
        adapter = new CommissionAdapter(this, scrollView, otherOriginalData, original, null);
        // Old views are removed first so that repeated calls do not stack duplicate rows; the deal
        // header is added above the rows.
        container.removeAllViews();
        DealReportFragment.fillRows(this, container, otherOriginalData);
        int size = adapter.getCount();
        for (int i = 0; i < size; i++) {
            container.addView(adapter.getView(i, null, null));
        }

        // _ScrollY is cleared once used, so only the first rebuild after it is saved restores it.
        // The scroll is posted so that it runs after layout has given the content its height.
        final int scrollY = NumberUtils.parseIntOrZero(bundle.getData().getRawValue("_ScrollY"));
        if (scrollY > 0) {
            bundle.getData().putValue("_ScrollY", "");
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollY);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before either action, so it never stays open over the previous
        // screen.
        InputMethodUtils.hideKeyboard(getActivity());
        switch (v.getId()) {
            case R.id.titlebar_btn_left:
                back();
                break;
            case R.id.titlebar_btn_other:
                submit();
                break;
        }
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();

    }

    /**
     * Stays on the form when validateAndCollect fails. On success it appends rowData to the parent
     * list for curType below 2, writes the edited copies back into Obj for curType 2, and sets
     * _CanSearch on the cached data before leaving.
     */
    private void submit() {
        if (adapter.validateAndCollect()) {
            if (curType < 2)
                dataSource.getChildren("ROWS").add(rowData);
            if (curType == 2)
                rowData.putChildren("Obj", bundle.getBackup().getChildren("ROWS"));
            getCacheBase(bundle.getData()).putValue("_CanSearch", "1");
            back();
        }
    }

    @Override
    public void onDestroy() {
        // Stored as a string in the data bundle, where refreshList reads it back after the
        // fragment is rebuilt.
        if (active)
            bundle.getData().putValue("_ScrollY", scrollView.getScrollY() + "");
        super.onDestroy();
    }

    @Override
    public void back() {
        // Cleared before leaving so that onDestroy does not save a scroll offset for a form that
        // was left on purpose.
        active = false;
        super.back();
    }
}
