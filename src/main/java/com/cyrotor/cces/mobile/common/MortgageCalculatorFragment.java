/*
 * Builds a mortgage calculator screen entirely in code on an empty layout. The screen takes a
 * commercial loan amount and a housing-fund loan amount in units of ten thousand, a loan term and
 * one or two rates, and computes repayment figures with LoanCalculator. Year and rate option lists
 * are restored from a local dictionary cache at start-up and fetched in the background when a
 * picker opens with no list. Rate options are filtered by the chosen term. Three maps keyed by row
 * label join the row builders, the picker, calculate, onStop and restoreFromCache. onStop saves
 * the form into the "_Cache" backup, which restoreFromCache reads back after initViews has built
 * the rows.
 */
package com.cyrotor.cces.mobile.common;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.user.CacheDatabase;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.referral.FormBuilder;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.LoanCalculator;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.MyScrollView;
import com.cyrotor.cces.view.SegmentedRadioButton;
import com.cyrotor.cces.view.SegmentedRadioGroup;
import com.cyrotor.cces.view.ViewUtils;
import com.alvafen.util.CommonUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 贷款计算器
 */
public class MortgageCalculatorFragment extends MobileBaseFragment {
    /**
     * These static colours and LayoutParams are shared by every view this class adds, so changing
     * one of the params objects changes every row that uses it.
     */
    public static final int dividerColor = Color.parseColor("#cbcbcb");// 分割线颜色
    public static final int groupBackgroundColor = Color.parseColor("#d4d4d4");
    /**
     * The segmented radio groups for payment method and loan type get a fixed width of 200dp and
     * wrap their height.
     */
    private static final LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(ViewUtils.dpToPx(200f),
            ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * Sizes the editable box beside each picker, which sits to the left of the value text that
     * takes the remaining width.
     */
    private static final LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(ViewUtils.dpToPx(80f),
            ViewGroup.LayoutParams.WRAP_CONTENT);
    private static final LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private static final LinearLayout.LayoutParams unitParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * Limits each amount field to six characters. The amounts are in units of ten thousand, so
     * 999999 is the largest value that can be typed.
     */
    private static final InputFilter[] lengthFilters = new InputFilter[]{new InputFilter.LengthFilter(6)};

    static {
        // Weight 1 lets the value view or amount field fill whatever width the row label leaves.
        valueParams.weight = 1f;
        unitParams.leftMargin = ViewUtils.dpToPx(4f);
    }

    /**
     * Index 0 is equal total instalments and index 1 is equal principal. calculate maps index 0 to
     * PrincipalAndInterest and anything else to Principal, so the order matters.
     */
    public static final String paymentMethods[] = {"等额本息", "等额本金"};
    /**
     * Index 0 is commercial only, index 1 is housing fund only and index 2 is combined.
     * updateRowVisibility, restoreFromCache and calculate compare against these positions.
     */
    public static final String loanTypes[] = {"纯商业", "公积金", "组合贷"};
    public static final int rowBackgrounds[] = FormBuilder.rowBackgrounds;
    /**
     * Maps each picker's row label to the dictionary source key. loadDict uses that key for the
     * server query, and the cache repository uses it for both storing and listing, so the three
     * labels must stay identical to the tags used by the field builders.
     */
    public static final HashMap<String, String> dictKeys = new HashMap<String, String>();

    static {
        dictKeys.put("贷款年限", "MortgageYears");
        dictKeys.put("商贷利率", "BusinessRate");
        dictKeys.put("公积金利率", "ReservedFundsRate");
    }

    /**
     * Every call inflates a fresh row from the same item layout. lineType 1 removes the divider's
     * left margin so the line runs full width, 2 also shows a second divider, and any other value
     * keeps the default indented line.
     */
    private View createItemRow(int lineType) {
        View itemLayout;
        if (lineType == 1) { // long line
            itemLayout = getLayoutInflater().inflate(R.layout.commen_mortgage_caculator__item, null);
            ((LinearLayout.LayoutParams) itemLayout.findViewById(R.id.item_line).getLayoutParams()).leftMargin = 0;
        } else if (lineType == 2) { // double line
            itemLayout = getLayoutInflater().inflate(R.layout.commen_mortgage_caculator__item, null);
            itemLayout.findViewById(R.id.item_line2).setVisibility(View.VISIBLE);
        } else { // lineType 为0或其他，short line
            itemLayout = getLayoutInflater().inflate(R.layout.commen_mortgage_caculator__item, null);
        }
        return itemLayout;
    }

    /**
     * Inflates a section header. Only the content text gets the click listener and is made
     * visible, so taps on the title do nothing.
     */
    private View createGroupRow(String title, String content, OnClickListener listener) {
        View group = getLayoutInflater().inflate(R.layout.commen_mortgage_caculator__group, null);
        ((TextView) group.findViewById(R.id.item_title)).setText(title);
        ((TextView) group.findViewById(R.id.item_content)).setText(content);
        group.findViewById(R.id.item_content).setOnClickListener(listener);
        group.findViewById(R.id.item_content).setVisibility(View.VISIBLE);
        return group;
    }

    /**
     * Registers the new text view in resultViews under the tag, which calculate, onStop and
     * restoreFromCache all use. The leading-space key " 贷款年限" keeps the result row apart from the
     * input row named "贷款年限".
     */
    private TextView addResultText(LinearLayout container, String defaultText, String tag) {
        TextView textView = new TextView(context);
        textView.setText(defaultText);
        textView.setTextSize(14f);
        container.addView(textView);
        container.setTag(tag);
        resultViews.put(tag, textView);
        return textView;
    }

    /**
     * Number-only input with no decimal flag, so whole amounts only. The unit label is added only
     * when a non-empty unit is passed.
     */
    private EditText addAmountField(LinearLayout container, String defaultValue, String unit) {
        EditText input = new EditText(context);
        input.setText(defaultValue);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setBackgroundResource(R.drawable.cces_bg_txt_fields);
        input.setTextSize(14);
        input.setHint("请输入");
        container.addView(input, valueParams);
        if (!TextUtils.isEmpty(unit)) {
            TextView unitView = new TextView(context);
            unitView.setText(unit);
            unitView.setTextSize(14);
            container.addView(unitView, unitParams);
        }
        return input;
    }

    // 创建“可选项+输入框”组合按钮
    private TextView addDecimalField(LinearLayout container, String defaultValue, String tag) {
        // Builds a picker row with two views: an editable decimal box stored in inputViews, which
        // holds the raw rate value that calculate reads, and a display text stored in valueViews,
        // which shows the chosen dictionary name. The container tag equals the map key, and
        // valueClickListener uses that tag to open the matching dialog.
        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setText("");
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setBackgroundResource(R.drawable.cces_bg_txt_fields);
        input.setTextSize(14);
        input.setHint("可输入");
        container.addView(input, editParams);

        inputViews.put(tag, input);

        TextView textView = new TextView(context);
        textView.setSingleLine(true);
        textView.setText(defaultValue);
        textView.setTextSize(14);
        textView.setHint("请选择");
        textView.setBackgroundResource(R.drawable.cces_list_item_pref_more);

        container.setBackgroundResource(R.drawable.pullupmenu_item);
        container.addView(textView, valueParams);
        container.setTag(tag);
        container.setOnClickListener(valueClickListener);

        valueViews.put(tag, textView);

        return textView;
    }

    /**
     * Returns a new list holding only the items whose raw Value2 text equals the decimal form of
     * value. For value 5, an item with "5" matches but "05" or "5.0" does not. The input list is
     * not changed, and no match gives an empty list.
     */
    private List<DataNode> filterByValue2(int value, List<DataNode> list2) {
        List<DataNode> newList = new ArrayList<DataNode>();
        DataNode item;

        String value2Text = value + "";
        int size = list2.size();
        for (int i = 0; i < size; i++) {
            item = list2.get(i);
            if (value2Text.equals(item.getRawValue("Value2"))) {
                newList.add(item);
            }
        }

        return newList;
    }

    // 创建“可选项+输入框”组合按钮
    private TextView addIntegerField(LinearLayout container, String defaultValue, String tag) {
        // Same two-view layout as addDecimalField but integer-only. It is used for the loan term,
        // whose typed value showOptionDialog and calculate parse with parseIntOrZero.
        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setText("");
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setBackgroundResource(R.drawable.cces_bg_txt_fields);
        input.setTextSize(14);
        input.setHint("可输入");
        container.addView(input, editParams);

        inputViews.put(tag, input);

        TextView textView = new TextView(context);
        textView.setSingleLine(true);
        textView.setText(defaultValue);
        textView.setTextSize(14);
        textView.setHint("请选择");
        textView.setBackgroundResource(R.drawable.cces_list_item_pref_more);

        container.setBackgroundResource(R.drawable.pullupmenu_item);
        container.addView(textView, valueParams);
        container.setTag(tag);
        container.setOnClickListener(valueClickListener);

        valueViews.put(tag, textView);

        return textView;
    }

    /**
     * Opens the picker for whichever row was tapped. It relies on the container tag being one of
     * the map keys set by the field builders.
     */
    private OnClickListener valueClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String key = v.getTag().toString();
            showOptionDialog(valueViews.get(key), key);
        }
    };

    /**
     * Passes a null listener, so a click only records the selected label in the group's tag.
     */
    private SegmentedRadioGroup createRadioGroup(String[] items, int index) {
        return createRadioGroupWithListener(items, index, null);
    }

    /**
     * The group's tag always holds the text of the last selected button, and calculate and onStop
     * read the current choice from there. A non-negative index must be below items.length. It
     * checks that button, sets the tag, and fires the listener once so dependent state such as row
     * visibility matches from the start. A negative index leaves the tag unset.
     */
    private SegmentedRadioGroup createRadioGroupWithListener(String[] items, int index, final OnClickListener listener) {
        SegmentedRadioGroup group = new SegmentedRadioGroup(context);
        RadioGroup.LayoutParams buttonParams = new RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.weight = 1f;
        group.setOrientation(LinearLayout.HORIZONTAL);
        group.setGravity(Gravity.CENTER_VERTICAL);

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                SegmentedRadioButton button = (SegmentedRadioButton) v;
                ((SegmentedRadioGroup) button.getParent()).setTag(button.getText().toString());
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        };
        SegmentedRadioButton button;
        for (String item : items) {
            button = new SegmentedRadioButton(context);
            button.setText(item);
            button.setGravity(Gravity.CENTER);
            button.setTextSize(14f);
            button.setOnClickListener(clickListener);
            button.setTag(item);
            group.addView(button, buttonParams);
        }
        if (index >= 0) {
            ((SegmentedRadioButton) group.getChildAt(index)).setChecked(true);
            group.setTag(items[index]);
            if (listener != null) {
                listener.onClick(group.getChildAt(index));
            }
        }
        // Requests a redraw from any thread after the children and checked state have changed.
        group.postInvalidate();
        return group;
    }

    private SegmentedRadioGroup paymentGroup;// 还款方式组
    private SegmentedRadioGroup loanTypeGroup;// 贷款类别组
    private EditText commercialAmountInput;// 商贷金额输入框
    private EditText fundAmountInput;// 公积金输入框
    private View commercialRow;// 商贷行
    private View commercialRateRow;// 商贷利率行
    private View fundRow;// 公积金行
    private View fundRateRow;// 公积金利率行
    private View yearsRow; //贷款年限行
    private View monthlyRow;// 每月还款行
    private View firstMonthRow;// 首月还款行
    private View lastMonthRow;// 末月还款行
    private LinearLayout parentLayout;// 根LinearLayout
    private LinearLayout resultLayout;// 存放计算结果的LinearLayout
    private View resultRow;// 计算结果行，不是resultLayout
    private MyScrollView scrollView;
    private DataNode formData;

    private SafeTask loadTask;
    /**
     * 数字字典缓存仓库
     */
    private CacheDatabase.ItemValueDao dictRepository = App.localCache.itemValueDao();

    /**
     * 1、年限字典数据 2、商贷利率字典数据 3、公积金利率字典数据
     */
    private HashMap<String, List<DataNode>> dictLists = new HashMap<String, List<DataNode>>();
    /**
     * Loan-term values parsed from the year dictionary's Value field. The array is built once on
     * first need and flipped to ascending in place, so later calls reuse the already ordered
     * array.
     */
    private int sortedYears[];
    /**
     * Term value used to filter commercial rates the last time a rate was picked or a term was
     * chosen from the list. -1 means none yet, and only values above 0 are used as a filter.
     */
    private int commercialRateYears = -1;
    private int fundRateYears = -1;
    /**
     * Result text views keyed by result row label.
     */
    private HashMap<String, TextView> resultViews = new HashMap<String, TextView>();
    /**
     * Editable boxes of the three pickers, which hold the raw dictionary values.
     */
    private HashMap<String, EditText> inputViews = new HashMap<String, EditText>();
    /**
     * Display texts of the three pickers, which hold the dictionary names shown to the user.
     */
    private HashMap<String, TextView> valueViews = new HashMap<String, TextView>();

    /**
     * Builds all rows in display order, then fills the loan-type row last. Rows are built only
     * when the parent layout is empty, so a repeated call adds nothing and leaves the row fields
     * as they were.
     */
    private void initViews() {
        parentLayout = (LinearLayout) findViewById(R.id.layout_parent);
        // The scroll view is the direct parent of the row container, and the scroll helpers use it
        // to bring a row into view.
        scrollView = (MyScrollView) parentLayout.getParent();

        setTitle("房贷计算器");

        setTitleLeftBtn("返回");
        setTitleRightBtn("计算");

        resultLayout = new LinearLayout(context);
        resultLayout.setOrientation(LinearLayout.VERTICAL);
        // The result block stays hidden until calculate fills it or a restored result is present.
        resultLayout.setVisibility(View.GONE);// 计算结果默认不显示

        if (parentLayout.getChildCount() <= 0) {
            parentLayout.setBackgroundColor(groupBackgroundColor);

            View item;
            LinearLayout container;

            // 还款方式
            item = createItemRow(1);
            parentLayout.addView(item);
            container = (LinearLayout) item.findViewById(R.id.item_layout);
            ((TextView) container.findViewById(R.id.item_text)).setText("还款方式");

            paymentGroup = createRadioGroup(paymentMethods, 0);
            container.addView(paymentGroup, groupParams);

            // 贷款类别
            item = createItemRow(0);
            parentLayout.addView(item);
            // The loan-type row is kept so its radio group can be added at the end. Creating that
            // group fires the listener for index 0, which calls updateRowVisibility and needs the
            // amount and rate rows to exist already.
            View loanTypeItem = item;
            container = (LinearLayout) item.findViewById(R.id.item_layout);
            ((TextView) container.findViewById(R.id.item_text)).setText("贷款类别");

            // 添加“商贷金额”行
            item = createItemRow(0);
            parentLayout.addView(item);

            container = (LinearLayout) item.findViewById(R.id.item_layout);
            ((TextView) container.findViewById(R.id.item_text)).setText("商贷金额");

            commercialAmountInput = addAmountField(container, "", "万元");
            commercialAmountInput.setFilters(lengthFilters);
            commercialRow = item;

            // 添加“公积金”行
            item = createItemRow(0);
            parentLayout.addView(item);

            container = (LinearLayout) item.findViewById(R.id.item_layout);
            ((TextView) container.findViewById(R.id.item_text)).setText("公积金");

            fundAmountInput = addAmountField(container, "", "万元");
            fundAmountInput.setFilters(lengthFilters);
            fundRow = item;

            //贷款年限行，紧跟在公积金行之后
            item = createItemRow(0);
            parentLayout.addView(item);
            container = (LinearLayout) item.findViewById(R.id.item_layout);
            ((TextView) container.findViewById(R.id.item_text)).setText("贷款年限");
            // A null default leaves the display empty, so the hint shows until a term is chosen or
            // restored.
            addIntegerField(container, null, "贷款年限");
            yearsRow = item;

            // 添加商贷利率行
            item = createItemRow(0);
            parentLayout.addView(item);
            container = (LinearLayout) item.findViewById(R.id.item_layout);
            ((TextView) container.findViewById(R.id.item_text)).setText("商贷利率");
            addDecimalField(container, null, "商贷利率");
            commercialRateRow = item;

            // 公积金利率
            item = createItemRow(0);
            parentLayout.addView(item);
            container = (LinearLayout) item.findViewById(R.id.item_layout);
            ((TextView) container.findViewById(R.id.item_text)).setText("公积金利率");
            addDecimalField(container, null, "公积金利率");
            fundRateRow = item;


            // 计算结果分组
            item = createGroupRow("计算结果", "还款明细 >", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRepaymentDetail();
                }
            });
            resultLayout.addView(item);
            resultRow = item;

            // 贷款金额
            item = createItemRow(1);
            resultLayout.addView(item);
            container = (LinearLayout) item.findViewById(R.id.item_layout);
            ((TextView) container.findViewById(R.id.item_text)).setText("贷款金额");
            addResultText(container, null, "贷款金额");

            item = createItemRow(0);
            resultLayout.addView(item);
            container = (LinearLayout) item.findViewById(R.id.item_layout);
            ((TextView) container.findViewById(R.id.item_text)).setText(" 贷款年限");
            addResultText(container, null, " 贷款年限");

            // 利息总额
            item = createItemRow(0);
            resultLayout.addView(item);
            container = (LinearLayout) item.findViewById(R.id.item_layout);
            ((TextView) container.findViewById(R.id.item_text)).setText("利息总额");
            addResultText(container, null, "利息总额");

            // 还款总额
            item = createItemRow(0);
            resultLayout.addView(item);
            container = (LinearLayout) item.findViewById(R.id.item_layout);
            ((TextView) container.findViewById(R.id.item_text)).setText("还款总额");
            addResultText(container, null, "还款总额");

            // 每月还款
            item = createItemRow(0);
            resultLayout.addView(item);
            container = (LinearLayout) item.findViewById(R.id.item_layout);
            ((TextView) container.findViewById(R.id.item_text)).setText("每月还款");
            addResultText(container, null, "每月还款");
            monthlyRow = item;
            // The three payment rows start hidden. calculate or restoreFromCache decides which
            // ones to show for the current payment method.
            monthlyRow.setVisibility(View.GONE);

            // 首月还款
            item = createItemRow(0);
            resultLayout.addView(item);
            container = (LinearLayout) item.findViewById(R.id.item_layout);
            ((TextView) container.findViewById(R.id.item_text)).setText("首月还款");
            addResultText(container, null, "首月还款");
            firstMonthRow = item;
            firstMonthRow.setVisibility(View.GONE);

            // 末月还款
            item = createItemRow(0);
            resultLayout.addView(item);
            container = (LinearLayout) item.findViewById(R.id.item_layout);
            ((TextView) container.findViewById(R.id.item_text)).setText("末月还款");
            addResultText(container, null, "末月还款");
            lastMonthRow = item;
            lastMonthRow.setVisibility(View.GONE);

            // 添加计算得到的结果

            parentLayout.addView(resultLayout);

            // Adds a 1dp divider under the result block.
            item = new View(context);
            item.setBackgroundColor(dividerColor);
            parentLayout.addView(item, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(1f)));

            // 贷款类别选项放入贷款类别行
            container = (LinearLayout) loanTypeItem.findViewById(R.id.item_layout);

            // Changing the loan type only toggles the amount and rate rows. calculate later skips
            // any hidden row, and that row's amount or rate stays 0.
            loanTypeGroup = createRadioGroupWithListener(loanTypes, 0,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SegmentedRadioButton button = (SegmentedRadioButton) v;

                            updateRowVisibility(button.getTag().toString());
                        }
                    }
            );
            container.addView(loanTypeGroup, groupParams);
        }
    }

    /**
     * Passes calcRecord, which onResume obtains and calculate fills, so the detail shows the last
     * computed loan.
     */
    private void openRepaymentDetail() {
        toFragment(MortgageDetailFragment.class, calcRecord);
    }

    /**
     * Holds the inputs of the last calculation in the keys the detail screen reads. It is assigned
     * in onResume before calculate writes to it.
     */
    private DataNode calcRecord;

    /**
     * 根据选择的贷款类别，显示或隐藏某些输入框行。
     *
     * @param type 贷款类别。可选项：纯商业、公积金、组合贷。
     */
    private void updateRowVisibility(String type) {
        // Any text that is neither of the first two types, including null, falls to the combined
        // branch and shows all four rows. restoreFromCache relies on this when it passes a stored
        // value that may be missing.
        if (loanTypes[0].equals(type)) { //纯商贷
            fundRow.setVisibility(View.GONE);//隐藏公积金行
            fundRateRow.setVisibility(View.GONE);//隐藏公积金利率行
            commercialRow.setVisibility(View.VISIBLE);//显示商贷行
            commercialRateRow.setVisibility(View.VISIBLE);//显示商贷利率行
        } else if (loanTypes[1].equals(type)) { // 公积金
            commercialRow.setVisibility(View.GONE);//隐藏商贷行
            commercialRateRow.setVisibility(View.GONE);//隐藏商贷利率行
            fundRow.setVisibility(View.VISIBLE);//显示公积金行
            fundRateRow.setVisibility(View.VISIBLE);//显示公积金利率行
        } else { //组合贷
            commercialRow.setVisibility(View.VISIBLE);//显示商贷行
            commercialRateRow.setVisibility(View.VISIBLE);//显示商贷利率行
            fundRow.setVisibility(View.VISIBLE);//显示公积金行
            fundRateRow.setVisibility(View.VISIBLE);//显示公积金利率行
        }
    }

    /**
     * Shows the picker for a row. When the list is not loaded, it starts loadDict instead, and
     * loadDict calls back here on success. For rate rows it first needs a term, then picks a term
     * value to filter by and shows only rates whose Value2 equals it. The chosen item then writes
     * the display name, the raw value and the filter terms that later calls depend on.
     */
    private void showOptionDialog(final TextView textView, final String key) {
        // Stays 0 for the term picker itself. For rate pickers it becomes the term the rate list
        // is filtered by and is remembered when a rate is chosen.
        int filterYears = 0;
        List<DataNode> list = dictLists.get(key);
        if (list == null) {
            // A rate list is not fetched until a term has been typed or chosen, because the rates
            // are filtered by term.
            if (!"贷款年限".equals(key) && inputViews.get("贷款年限").getText().length() == 0) {
                DialogUtils.showToast(context, "请先选贷款年限！");
            } else {
                loadDict(key);
            }
            return;
        }
        if (!"贷款年限".equals(key)) {
            final TextView yearsInput = inputViews.get("贷款年限");
            // A non-numeric or zero term counts as missing, so a rate cannot be picked against
            // term 0.
            final int input = NumberUtils.parseIntOrZero(yearsInput.getText().toString());
            if (yearsInput.getText().length() == 0 || input == 0) {
                DialogUtils.showToast(context, "请先选贷款年限！");
                return;
            }

            // A filter term remembered from an earlier pick takes precedence over the typed term.
            int currentValue2 = 0;
            if ("商贷利率".equals(key)) {
                if (commercialRateYears > 0) {
                    currentValue2 = commercialRateYears;
                }
            } else if ("公积金利率".equals(key)) {
                if (fundRateYears > 0) {
                    currentValue2 = fundRateYears;
                }
            }
            // Runs exactly once and uses break to leave at the first rule that sets the term.
            // Example with terms 1, 3, 5, 10, 20, 30: input 7 lands between 5 and 10 and gives 5,
            // input 40 gives 30, and input 10 gives 10.
            while (true) {
                if (currentValue2 != 0) {
                    break;
                }
                // With no term dictionary loaded there is nothing to snap to, so 5 is used as the
                // filter term.
                List<DataNode> yearList = dictLists.get("贷款年限");
                if (CommonUtils.isEmptyList(yearList)) {
                    currentValue2 = 5;
                    break;
                }
                // A typed term that exactly matches a dictionary Value is used as it is.
                int index = App.indexOfByField(yearsInput.getText().toString(), yearList, "Value");
                if (index >= 0) {
                    currentValue2 = input;
                    break;
                }
                // sortedYears[1] is read below, so the term list needs at least two entries when
                // this path runs.
                if (sortedYears == null) { // 未排序
                    sortedYears = new int[yearList.size()];
                    int len = yearList.size();
                    for (int i = 0; i < len; i++) {
                        sortedYears[i] = NumberUtils.parseIntOrZero(yearList.get(i).getRawValue("Value"));
                    }
                }
                // Only the first two entries decide the order. A list that starts descending is
                // reversed in place, for example 30, 20, 10 becomes 10, 20, 30.
                if (sortedYears[0] > sortedYears[1]) { //降序
                    int half = (sortedYears.length) >> 1;
                    int end = sortedYears.length - 1;
                    for (int i = 0; i < half; i++) {
                        end = sortedYears.length - 1 - i;
                        int temp = sortedYears[i];
                        sortedYears[i] = sortedYears[end];
                        sortedYears[end] = temp;
                    }
                }
                // Values below the smallest term go to the first entry. Above the largest, the
                // last entry is used.
                if (input <= 0) {
                    currentValue2 = sortedYears[0];
                    break;
                }
                if (input >= sortedYears[sortedYears.length - 1]) {
                    currentValue2 = sortedYears[sortedYears.length - 1];
                    break;
                }
                // Picks the largest term not above the input. An input below the smallest term
                // matches no pair here, and currentValue2 stays 0.
                for (int i = 0, end = sortedYears.length - 1; i < end; i++) {
                    if (input == sortedYears[i]) {
                        currentValue2 = sortedYears[i];
                        break;
                    }
                    if (input > sortedYears[i] && input < sortedYears[i+1]) {
                        currentValue2 = sortedYears[i];
                        break;
                    }
                }
                break;
            }

            // filterYears holds a year value compared against each rate's
            // Value2, not a list position.
            filterYears = currentValue2;
            // 只保留与贷款年限匹配的利率
            list = filterByValue2(filterYears, list);
        }

        // Final copies let the dialog's click handler see the filtered list and the filter term
        // used to build it.
        final List<DataNode> listCopy = list;
        final int selectedValue2 = filterYears;
        DialogUtils.showListSelection(context, "请选择" + key, textView.getText().toString(),
                listCopy, "Name", new DialogUtils.ClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The display always takes the Name of the picked item. For rate lists
                        // that is the name with the value suffix added by addRateNames.
                        textView.setText(listCopy.get(which).getRawValue("Name"));
                        // Picking a term stores its Value in the term box and tries to keep each
                        // shown rate at the same base rate under the new term.
                        if ("贷款年限".equals(key)) { // 即：选中年限
                            // 根据年限改变利率
                            int inputValue = NumberUtils.parseIntOrZero(listCopy.get(which).getRawValue("Value"));
                            // The term box gets the numeric Value, and calculate parses that box,
                            // not the display name.
                            inputViews.get("贷款年限").setText(inputValue + "");
                            // 商贷利率
                            TextView commercialRateInput = valueViews.get("商贷利率");
                            // A rate is carried over only when one is displayed and its earlier
                            // filter term is known.
                            String currentRateText = commercialRateInput.getText().toString();
                            DataNode currentRate = null;
                            if (currentRateText.length() > 0) {
                                // Finds the displayed rate among the rates for its old term,
                                // matching on the suffixed Name, to recover its base name in
                                // Name2.
                                if (commercialRateYears > 0) {
                                    List<DataNode> list = dictLists.get("商贷利率");
                                    List<DataNode> listCopy = filterByValue2(commercialRateYears, list);

                                    int rateIndex = App.indexOfByField(currentRateText, listCopy, "Name");
                                    if (rateIndex >= 0) {
                                        currentRate = listCopy.get(rateIndex);
                                    }
                                }
                                // Looks up the same base name under the new term. If the new term
                                // has that rate, its suffixed name is shown; if not, the display
                                // is cleared. If the new term has no rates at all, the display is
                                // left unchanged.
                                if (currentRate != null) {
                                    List<DataNode> list = dictLists.get("商贷利率");
                                    List<DataNode> listCopy = filterByValue2(inputValue, list);
                                    if (!CommonUtils.isEmptyList(listCopy)) {
                                        int index = App.indexOfByField(currentRate.getRawValue("Name2"),
                                                listCopy, "Name2");
                                        if (index >= 0) {
                                            commercialRateInput.setText(listCopy.get(index).getRawValue("Name"));
                                        } else {
                                            commercialRateInput.setText("");
                                        }
                                    }
                                }
                            }
                            // 公积金利率
                            TextView fundRateInput = valueViews.get("公积金利率");
                            // The housing-fund rate is carried over by the same steps as the
                            // commercial rate.
                            currentRateText = fundRateInput.getText().toString();
                            currentRate = null;
                            if (currentRateText.length() > 0) {
                                if (fundRateYears > 0) {
                                    List<DataNode> list = dictLists.get("公积金利率");
                                    List<DataNode> listCopy = filterByValue2(fundRateYears, list);
                                    int rateIndex = App.indexOfByField(currentRateText, listCopy, "Name");
                                    if (rateIndex >= 0) {
                                        currentRate = listCopy.get(rateIndex);
                                    }
                                }
                                if (currentRate != null) {
                                    List<DataNode> list = dictLists.get("公积金利率");
                                    List<DataNode> listCopy = filterByValue2(inputValue, list);
                                    if (!CommonUtils.isEmptyList(listCopy)) {
                                        int index = App.indexOfByField(currentRate.getRawValue("Name2"),
                                                listCopy, "Name2");
                                        if (index >= 0) {
                                            fundRateInput.setText(listCopy.get(index).getRawValue("Name"));
                                        } else {
                                            fundRateInput.setText("");
                                        }
                                    }
                                }
                            }

                            // Both rate lists are now filtered by the new term, even when no rate
                            // was displayed, so the next rate dialog uses it directly.
                            commercialRateYears = inputValue;
                            fundRateYears = inputValue;
                        } else {
                            // A picked rate writes its raw Value, for example "4.9", into the rate
                            // box. calculate divides that by 100.
                            inputViews.get(key).setText(listCopy.get(which).getRawValue("Value"));

                            // Remembers which term filtered the list, so the next term change can
                            // find this rate again.
                            if ("商贷利率".equals(key)) {
                                commercialRateYears = selectedValue2;
                            } else if ("公积金利率".equals(key)) {
                                fundRateYears = selectedValue2;
                            }
                        }
                    }
                });
    }

    /**
     * Fetches one dictionary in the background, cancelling any earlier load first so only one is
     * pending. The network call runs in doInBackground and the result is handled on the UI thread
     * in onPostExecute.
     */
    private void loadDict(final String key) {
        removeTask(loadTask);
        loadTask = new SafeTask(context) {

            public Result queryDict(XmlBuilder... params) {
                return App.sessionManager.getItemValue(dictKeys.get(key));
            }

            public void handleResult(Result result) {
                // An empty or missing row list is not stored, so the next tap on the row tries the
                // load again.
                if (result.isSuccess()) {
                    DataNode obj = result.getObj();
                    List<DataNode> list = obj.getChildren("rows");
                    if (list == null || list.size() <= 0) {
                        DialogUtils.showToast(context, "数据错误，请及时与开发者联系！");
                    } else {
                        dictLists.put(key, list);
                        // The list is saved before rate names get their value suffix.
                        // restoreFromCache adds the suffix to cached lists itself.
                        dictRepository.saveAll(dictKeys.get(key), list);
                        if ("商贷利率".equals(key) || "公积金利率".equals(key)) {
                            addRateNames(list);
                        }

                        // Re-enters showOptionDialog, which now finds the list and shows the
                        // dialog the user asked for.
                        showOptionDialog(valueViews.get(key), key);
                    }
                } else {
                    result.show(context);
                }
            }

            @Override
            public Result doInBackground(XmlBuilder... params) {
                return queryDict(params);
            }

            @Override
            public void onPostExecute(Result result) {
                handleResult(result);
            }
        };
        loadTask.setProgressDialog("正在努力加载...");
        loadTask.execute(new XmlBuilder[0]);
    }

    /**
     * Keeps the original name in Name2 and appends the value as a percentage to Name. For example,
     * Name "A" with Value "4.9" becomes Name "A 4.9%" with Name2 "A". Running it twice on the same
     * items would append the suffix again and overwrite Name2 with the suffixed name.
     */
    private void addRateNames(List<DataNode> list) {
        if (list != null) {
            DataNode item;
            int len = list.size();
            for (int i = 0; i < len; i++) {
                item = list.get(i);
                item.putValue("Name2", item.getRawValue("Name"));
                item.putValue("Name", item.getRawValue("Name") + " " + item.getRawValue("Value") + "%");
            }
        }
    }

    /**
     * Must run after initViews, because it writes into the radio groups, rows and maps that
     * initViews creates. It first loads the three dictionary lists from the local cache, then
     * replays the form and result values that onStop stored under "_Cache".
     */
    private void restoreFromCache() {
        // The lists from the local cache are stored as they are, so an empty result here makes
        // showOptionDialog and onResume treat that picker as having data or not according to its
        // size.
        dictLists.put("贷款年限", dictRepository.listBySource(dictKeys.get("贷款年限")));
        dictLists.put("商贷利率", dictRepository.listBySource(dictKeys.get("商贷利率")));
        dictLists.put("公积金利率", dictRepository.listBySource(dictKeys.get("公积金利率")));

        // Only the rate lists get the value suffix. The term list keeps its plain names.
        addRateNames(dictLists.get("商贷利率"));
        addRateNames(dictLists.get("公积金利率"));

        // load last edit / calculator result

        DataNode cache = bundle.getBackup().getChild("_Cache");
        // With no saved form, the defaults set by initViews stay in place.
        if (cache != null) {
            String paymentMethod = cache.getRawValue("还款方式");
            String loanTypeStr;

            // Any stored value other than the first label selects the second method. The tag is
            // set explicitly because setChecked does not run the click listener that normally
            // records it.
            if (paymentMethods[0].equals(paymentMethod)) {
                paymentGroup.setTag(paymentMethods[0]);
                ((SegmentedRadioButton) paymentGroup.getChildAt(0)).setChecked(true);
            } else {
                paymentGroup.setTag(paymentMethods[1]);
                ((SegmentedRadioButton) paymentGroup.getChildAt(1)).setChecked(true);
            }

            // An unknown or missing loan type selects combined, which matches updateRowVisibility
            // showing all four rows for the same value.
            loanTypeStr = cache.getRawValue("贷款类别");
            if (loanTypes[0].equals(loanTypeStr)) {
                loanTypeGroup.setTag(loanTypes[0]);
                ((SegmentedRadioButton) loanTypeGroup.getChildAt(0)).setChecked(true);
            } else if (loanTypes[1].equals(loanTypeStr)) {
                loanTypeGroup.setTag(loanTypes[1]);
                ((SegmentedRadioButton) loanTypeGroup.getChildAt(1)).setChecked(true);
            } else {
                loanTypeGroup.setTag(loanTypes[2]);
                ((SegmentedRadioButton) loanTypeGroup.getChildAt(2)).setChecked(true);
            }
            // The tags are set directly, and the loan-type listener is not fired. Row visibility
            // has to be applied here by hand.
            updateRowVisibility(loanTypeStr);

            // 输入框的赋值
            commercialAmountInput.setText(cache.getRawValue("商贷金额"));
            fundAmountInput.setText(cache.getRawValue("公积金"));

            // valueViews存放的是显示在框面上的值
            if (dictLists.get("贷款年限") != null && dictLists.get("贷款年限").size() > 0) {
                // A saved display name is shown only when its dictionary is available; otherwise
                // the label is cleared. The raw value in the editable box is restored either way.
                valueViews.get("贷款年限").setText(cache.getRawValue("贷款年限"));
            } else {
                valueViews.get("贷款年限").setText("");
            }
            //inputViews存放的是字典表中的”值“
            inputViews.get("贷款年限").setText(cache.getRawValue("贷款年限2"));

            if (dictLists.get("商贷利率") != null && dictLists.get("商贷利率").size() > 0) {
                valueViews.get("商贷利率").setText(cache.getRawValue("商贷利率"));
            } else {
                valueViews.get("商贷利率").setText("");
            }
            inputViews.get("商贷利率").setText(cache.getRawValue("商贷利率2"));

            if (dictLists.get("公积金利率") != null && dictLists.get("公积金利率").size() > 0) {
                valueViews.get("公积金利率").setText(cache.getRawValue("公积金利率"));
            } else {
                valueViews.get("公积金利率").setText("");
            }
            inputViews.get("公积金利率").setText(cache.getRawValue("公积金利率2"));

            // 计算出来的结果
            resultViews.get("贷款金额").setText(cache.getRawValue("贷款金额"));
            // Payment rows are shown only when they had saved text. calculate clears the rows that
            // do not apply to the chosen method, so only the matching rows come back.
            resultViews.get(" 贷款年限").setText(cache.getRawValue(" 贷款年限"));
            if (!isEmpty(cache.getRawValue("每月还款"))) {
                resultViews.get("每月还款").setText(cache.getRawValue("每月还款"));
                monthlyRow.setVisibility(View.VISIBLE);// 每月还款行
            } else {
                monthlyRow.setVisibility(View.GONE);// 每月还款行
            }
            if (!isEmpty(cache.getRawValue("首月还款"))) {
                resultViews.get("首月还款").setText(cache.getRawValue("首月还款"));
                firstMonthRow.setVisibility(View.VISIBLE);// 首月还款行
            } else {
                firstMonthRow.setVisibility(View.GONE);// 首月还款行
            }
            if (!isEmpty(cache.getRawValue("末月还款"))) {
                resultViews.get("末月还款").setText(cache.getRawValue("末月还款"));
                lastMonthRow.setVisibility(View.VISIBLE);// 末月还款行
            } else {
                lastMonthRow.setVisibility(View.GONE);// 末月还款行
            }
            resultViews.get("利息总额").setText(cache.getRawValue("利息总额"));
            resultViews.get("还款总额").setText(cache.getRawValue("还款总额"));
        }
    }

    /**
     * initViews must run before restoreFromCache, because the restore writes into the views and
     * maps that initViews creates.
     */
    @Override
    public void onActivityCreated(int type, Bundle savedInstanceState) {
        super.onActivityCreated(type, savedInstanceState);

        formData = bundle.getBackup().getChild("_Data");

        initViews();

        // 从本地恢复缓存
        restoreFromCache();
    }

    /**
     * Returns the host layout that initViews fills with rows created in code.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        // 主框架，内容为空布局。所有控件都是动态添加的。
        return inflater.inflate(R.layout.public_customer, null);
    }

    /**
     * Handles the title-bar buttons: the left one goes back and the other one runs the
     * calculation.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btn_left:
                back();
                break;
            case R.id.titlebar_btn_other:
                calculate();
                // 计算
                break;

            default:
                break;
        }
    }

    /**
     * 计算。
     */
    private void calculate() {
        // 商贷金额、商贷额度
        double businessAmount = 0;
        // Validates in screen order and stops at the first problem, scrolling to that field and
        // shaking it with a message. Amounts and rates are read only from visible rows, so the
        // loan type decides which inputs are needed.
        String input;
        // isShown is false when the row or any ancestor is hidden, so for a housing-fund-only loan
        // this block is skipped and businessAmount stays 0.
        if (commercialAmountInput.isShown()) {
            input = commercialAmountInput.getText().toString().trim();
            EditText targetEdit = commercialAmountInput;
            if (input.length() == 0) {
                scrollToView(targetEdit);
                DialogUtils.showShakeToast(context, targetEdit, "请输入贷款金额");
                return;
            } else {
                try {
                    // Double parsing accepts decimal text even though the field allows only
                    // digits, and a parse failure is reported as invalid input.
                    businessAmount = Double.parseDouble(input);
                } catch (Exception e) {
                    e.printStackTrace();
                    scrollToView(targetEdit);
                    DialogUtils.showShakeToast(context, targetEdit, "贷款金额输入不合法！");
                    return;
                }
            }
        }

        // 公积金额度、公积金贷款额度
        double fund = 0;
        if (fundAmountInput.isShown()) {
            input = fundAmountInput.getText().toString().trim();
            EditText targetEdit = fundAmountInput;
            if (input.length() == 0) {
                scrollToView(targetEdit);
                DialogUtils.showShakeToast(context, targetEdit, "请输入公积金");
                return;
            } else {
                try {
                    fund = Double.parseDouble(input);
                } catch (Exception e) {
                    e.printStackTrace();
                    scrollToView(targetEdit);
                    DialogUtils.showShakeToast(context, targetEdit, "公积金输入不合法！");
                    return;
                }
            }
        }
        // 贷款年限
        View targetView = inputViews.get("贷款年限");
        EditText loanYearInput = (EditText) targetView;
        input = loanYearInput.getText().toString();
        int loanYear;
        if (input.length() == 0) {
            scrollToView(loanYearInput);
            DialogUtils.showShakeToast(context, targetView, "请选择或输入贷款年限");
            return;
        } else {
            // The term comes from the editable box, which holds either typed text or the picked
            // dictionary Value. A zero or unparseable value is rejected.
            loanYear = NumberUtils.parseIntOrZero(input);
            if (loanYear <= 0) {
                scrollToView(loanYearInput);
                DialogUtils.showShakeToast(context, targetView, "贷款年限输入不合法！");
                return;
            }
        }

        // 商贷利率
        double businessInterestRate = 0;
        // Rates are read from the editable boxes, not the display names. A visible but empty box
        // blocks the calculation.
        targetView = inputViews.get("商贷利率");
        if (targetView.isShown()) {
            input = ((TextView) targetView).getText().toString();
            if (input.length() == 0) {
                scrollToView(targetView);
                DialogUtils.showShakeToast(context, targetView, "请选择商贷利率");
                return;
            } else {
                // Converts percent to a fraction, for example "4.9" becomes 0.049. Text that is
                // not a number parses as zero.
                businessInterestRate = NumberUtils.parseDoubleOrZero(input) / 100;
            }
        }

        // 公积金利率
        double fundInterestRate = 0;
        targetView = inputViews.get("公积金利率");
        if (targetView.isShown()) {
            input = ((TextView) targetView).getText().toString();
            if (input.length() == 0) {
                scrollToView(targetView);
                DialogUtils.showShakeToast(context, targetView, "请选择公积金利率");
                return;
            } else {
                fundInterestRate = NumberUtils.parseDoubleOrZero(input) / 100;
            }
        }

        // 还款方式
        LoanCalculator.RepaymentType paymentMethod;
        // The payment method comes from the group tag set by the radio buttons or by
        // restoreFromCache. calcRecord keeps its enum name for the detail screen.
        String paymentMethodText = paymentGroup.getTag().toString();
        if (paymentMethods[0].equals(paymentMethodText)) {
            paymentMethod = LoanCalculator.RepaymentType.PrincipalAndInterest;
            calcRecord.putValue("PaymentMethod", "PrincipalAndInterest");
        } else {
            paymentMethod = LoanCalculator.RepaymentType.Principal;
            calcRecord.putValue("PaymentMethod", "Principal");
        }

        /****************************************************************
         *                                                                                       *
         *              用到贷款计算器的公式                                           *
         *                                                                                      *
         ******************************************************************/

        String loanType = loanTypeGroup.getTag().toString();
        // Interest is always total payment minus principal. For example, 1,000,000 borrowed with
        // 1,500,000 repaid gives 500,000 interest.
        double loanAmount,//贷款金额
                totalPayment,//总还款额
                interestSum,//利息总额
                monthlyPayment,//月均还款
                lastMonthPayment;//末月还款
        LoanCalculator.LoanInfo loanInfo, fundLoanInfo;

        if (loanTypes[0].equals(loanType)) {//纯商贷
            // Amounts are entered in ten-thousands and the term in years. For example, 100 over 30
            // years becomes a principal of 1,000,000 over 360 months.
            loanInfo = LoanCalculator.createLoanInfo(businessAmount * 10000, paymentMethod, loanYear * 12, businessInterestRate);
            loanAmount = loanInfo.getPrincipal();
            totalPayment = loanInfo.getTotalPayment();
            interestSum = totalPayment - loanAmount;
            monthlyPayment = loanInfo.getMonthlyPayment();
            lastMonthPayment = loanInfo.getPaymentForPeriod(loanInfo.getMonths());

            calcRecord.putValue("years", loanYear + "");
            calcRecord.putValue("businessCapital", (businessAmount * 10000) + "");
            calcRecord.putValue("businessInterest", businessInterestRate + "");
            calcRecord.putValue("accumulationCapital", "");
            calcRecord.putValue("accumulationInterest", "");
        } else if (loanTypes[1].equals(loanType)) {//公积金
            loanInfo = LoanCalculator.createLoanInfo(fund * 10000, paymentMethod, loanYear * 12, fundInterestRate);
            loanAmount = loanInfo.getPrincipal();
            totalPayment = loanInfo.getTotalPayment();
            monthlyPayment = loanInfo.getMonthlyPayment();
            lastMonthPayment = loanInfo.getPaymentForPeriod(loanInfo.getMonths());

            calcRecord.putValue("years", loanYear + "");
            calcRecord.putValue("businessCapital", "");
            calcRecord.putValue("businessInterest", "");
            calcRecord.putValue("accumulationCapital", (fund * 10000) + "");
            calcRecord.putValue("accumulationInterest", fundInterestRate + "");
            // Every branch writes all five calcRecord fields, so the detail screen never sees a
            // value left from an earlier loan type.
            interestSum = totalPayment - loanAmount;
        } else {//组合贷
            // 商业贷款计算结果
            loanInfo = LoanCalculator.createLoanInfo(businessAmount * 10000, paymentMethod, loanYear * 12, businessInterestRate);
            // 公积金计算结果
            fundLoanInfo = LoanCalculator.createLoanInfo(fund * 10000, paymentMethod, loanYear * 12, fundInterestRate);
            // A combined loan sums the two loans. Both use the same term, so reading the months
            // from the commercial loan gives the same final period for the housing-fund loan.
            loanAmount = loanInfo.getPrincipal() + fundLoanInfo.getPrincipal();
            totalPayment = loanInfo.getTotalPayment() + fundLoanInfo.getTotalPayment();
            interestSum = totalPayment - loanAmount;
            monthlyPayment = loanInfo.getMonthlyPayment() + fundLoanInfo.getMonthlyPayment();
            lastMonthPayment = loanInfo.getPaymentForPeriod(loanInfo.getMonths()) + fundLoanInfo.getPaymentForPeriod(loanInfo.getMonths());

            calcRecord.putValue("years", loanYear + "");
            calcRecord.putValue("businessCapital", (businessAmount * 10000) + "");
            calcRecord.putValue("businessInterest", businessInterestRate + "");
            calcRecord.putValue("accumulationCapital", (fund * 10000) + "");
            calcRecord.putValue("accumulationInterest", fundInterestRate + "");
        }

        /****************************************************************
         *                                                                                       *
         *              格式化，并显示计算结果                                                  *
         *                                                                                      *
         ******************************************************************/
        NumberFormat numberFormat = NumberFormat.getInstance();
        // Uses the default locale with at most two decimals and grouping. For example, 1234567.891
        // formats as 1,234,567.89 in an English locale.
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(0);
        TextView resultTV;
        // 贷款金额
        resultTV = resultViews.get("贷款金额");// 贷款金额
        // The total is shown from the raw inputs in ten-thousands, so 60 commercial plus 40
        // housing fund shows as 100万. Hidden rows add 0.
        resultTV.setText(numberFormat.format(businessAmount + fund) + "万");

        // 贷款年限
        resultTV = resultViews.get(" 贷款年限");// 贷款年限行
        resultTV.setText(loanYear + "年");
        // Equal instalments show one monthly figure. The unused first and last month texts are
        // cleared so onStop saves them empty and restoreFromCache keeps those rows hidden.
        if (paymentMethods[0].equals(paymentGroup.getTag().toString())) {
            // 等额本息
            firstMonthRow.setVisibility(View.GONE);// 首月还款行
            lastMonthRow.setVisibility(View.GONE);// 末月还款行

            // 每月还款
            resultTV = resultViews.get("每月还款");// 每月还款行
            resultTV.setText(numberFormat.format(monthlyPayment) + "元");
            monthlyRow.setVisibility(View.VISIBLE);

            resultViews.get("首月还款").setText("");
            resultViews.get("末月还款").setText("");
        } else {
            // 等额本金
            monthlyRow.setVisibility(View.GONE);// 每月还款行

            // 首月还款
            resultTV = resultViews.get("首月还款");// 首月还款行
            // For equal principal, the first-month row shows the calculator's monthly payment and
            // the last-month row shows the payment for the final period.
            resultTV.setText(numberFormat.format(monthlyPayment) + "元");

            // 末月还款
            resultTV = resultViews.get("末月还款");// 末月还款行
            resultTV.setText(numberFormat.format(lastMonthPayment) + "元");

            firstMonthRow.setVisibility(View.VISIBLE);
            lastMonthRow.setVisibility(View.VISIBLE);

            // Clears the monthly text so a restored form does not show the monthly row for this
            // method.
            resultViews.get("每月还款").setText("");
        }

        // 利息总额
        resultTV = resultViews.get("利息总额");// 利息总额
        resultTV.setText(numberFormat.format(interestSum) + "元");

        // 还款总额
        resultTV = resultViews.get("还款总额");// 还款总额
        resultTV.setText(numberFormat.format(totalPayment) + "元");

        // 显示计算结果
        if (!resultLayout.isShown()) {
            // The block is made visible before the scroll is posted, so its position is known once
            // the layout pass has run.
            resultLayout.setVisibility(View.VISIBLE);
        }

        // 滚动到计算结果所在位置
        postScrollToView(resultLayout);

        DialogUtils.showToast(context, "计算完毕！");
    }

    /**
     * 把ScrollView滚动到某个控件所在位置。
     *
     * @param target 目标控件
     */
    public void scrollToView(View target) {
        // Scrolls to the target's parent top plus that parent's parent top. This is the position
        // of the target's container when the row sits directly in the scroll content.
        if (scrollView != null) {
            View parentLayout = ((View) target.getParent());
            scrollView.stopAndScrollTo(0, ((View) parentLayout.getParent()).getTop() + parentLayout.getTop());
        }
    }

    /**
     * 在下一次布局后把ScrollView滚动到某个控件所在位置。
     *
     * @param target 目标控件
     */
    public void postScrollToView(final View target) {
        // Posting defers the scroll until after pending layout, so a view that just became visible
        // already has its final top.
        if (scrollView != null) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.stopAndScrollTo(0, target.getTop());
                }
            });
        }
    }

    /**
     * Clears the display text of any picker whose dictionary is empty, so a name never shows
     * without a list behind it. It also obtains calcRecord, which calculate writes into and
     * openRepaymentDetail passes on.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (dictLists.get("贷款年限") != null && dictLists.get("贷款年限").size() > 0) {

        } else {
            valueViews.get("贷款年限").setText("");
        }
        if (dictLists.get("商贷利率") != null && dictLists.get("商贷利率").size() > 0) {

        } else {
            valueViews.get("商贷利率").setText("");
        }
        if (dictLists.get("公积金利率") != null && dictLists.get("公积金利率").size() > 0) {

        } else {
            valueViews.get("公积金利率").setText("");
        }
        calcRecord = bundle.getOrCreate("calcRecord");
    }

    /**
     * Saves every form value, raw picker value and result text under "_Cache" with the keys
     * restoreFromCache reads. The group tags must already be set, which
     * createRadioGroupWithListener does for index 0.
     */
    @Override
    public void onStop() {
        DataNode newData = new DataNode();
        newData.putValue("还款方式", paymentGroup.getTag().toString());
        newData.putValue("贷款类别", loanTypeGroup.getTag().toString());
        newData.putValue("商贷金额", commercialAmountInput.getText().toString());
        newData.putValue("公积金", fundAmountInput.getText().toString());

        newData.putValue("贷款年限", valueViews.get("贷款年限").getText().toString());
        newData.putValue("商贷利率", valueViews.get("商贷利率").getText().toString());
        newData.putValue("公积金利率", valueViews.get("公积金利率").getText().toString());
        newData.putValue("贷款金额", resultViews.get("贷款金额").getText().toString());
        newData.putValue(" 贷款年限", resultViews.get(" 贷款年限").getText().toString());
        newData.putValue("每月还款", resultViews.get("每月还款").getText().toString());
        newData.putValue("首月还款", resultViews.get("首月还款").getText().toString());
        newData.putValue("末月还款", resultViews.get("末月还款").getText().toString());
        newData.putValue("利息总额", resultViews.get("利息总额").getText().toString());
        newData.putValue("还款总额", resultViews.get("还款总额").getText().toString());

        // Keys ending in 2 hold the raw dictionary values from the editable boxes. The plain keys
        // hold the display names.
        newData.putValue("商贷利率2", inputViews.get("商贷利率").getText().toString());
        newData.putValue("公积金利率2", inputViews.get("公积金利率").getText().toString());
        newData.putValue("贷款年限2", inputViews.get("贷款年限").getText().toString());

        bundle.putBackup("_Cache", newData);

        super.onStop();
    }

    /**
     * Cancels a dictionary load that is still pending, so its result is not handled after the
     * fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        removeTask(loadTask);

        super.onDestroy();
    }

}
