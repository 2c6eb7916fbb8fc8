/*
 * Runs a mortgage calculator screen: initViews builds the input rows and a hidden result block in
 * code, restoreFormState refills them from the snapshot onStop saves in the bundle, and calculate
 * feeds the shown inputs to LoanCalculator and fills the results. The term row and both rate rows
 * pair a typed field in inputViews with a picker label in selectorViews. Picker options come from
 * a background query, are cached in dataCache and optionsByKey, and rate options are narrowed to
 * the bucket whose Value2 matches the term. initViews must run before restoreFormState, and
 * onResume must set calcRecord before calculate writes to it.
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
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseFragment;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.user.CacheDatabase;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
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
 * Fragment hosting the calculator. context, bundle, findViewById, removeTask and exit are used
 * unqualified and so come from BaseFragment, and both title-bar buttons report to onClick below.
 */
public class MortgageCalculatorFragment2 extends BaseFragment {
	/**
	 * lineColor paints the 1dp rule under the result block; dividerColor is the background of the
	 * form layout.
	 */
	public static final int lineColor = Color.parseColor("#cbcbcb");
	public static final int dividerColor = Color.parseColor("#d4d4d4");

	/**
	 * Shared LayoutParams, where -2 is WRAP_CONTENT: wideParams (200dp) holds the segmented
	 * groups, narrowParams (80dp) the typed term and rate fields, weightParams lets an amount
	 * field or picker label take the remaining width, and marginParams sets the unit label 4dp
	 * from its field.
	 */
	private static final LinearLayout.LayoutParams wideParams = new LinearLayout.LayoutParams(
			ViewUtils.dpToPx(200.0f), -2);
	private static final LinearLayout.LayoutParams narrowParams = new LinearLayout.LayoutParams(
			ViewUtils.dpToPx(80.0f), -2);
	private static final LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(
			-2, -2);
	static {
		weightParams.weight = 1.0f;
	}
	private static final LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(
			-2, -2);
	static {
		marginParams.leftMargin = ViewUtils.dpToPx(4.0f);
	}
	/**
	 * Caps each amount at six characters; amounts are whole numbers in ten-thousand-yuan units, so
	 * 999999 is the largest value that fits.
	 */
	private static final InputFilter[] lengthFilters = { new InputFilter.LengthFilter(
			6) };
	/**
	 * Index order is relied on: index 0 maps to RepaymentType.PrincipalAndInterest with a single
	 * monthly figure, and index 1 to RepaymentType.Principal with first and last month figures,
	 * both in calculate and in restoreFormState.
	 */
	public static final String paymentMethods[] = { "等额本息", "等额本金" };
	/**
	 * Index 0 shows only the business rows, index 1 only the fund rows, and index 2 both; see
	 * toggleLoanTypeRows and the three branches of calculate.
	 */
	public static final String loanTypes[] = { "纯商业", "公积金", "组合贷" };
	public static final int rowBackgrounds[] = FormBuilder.rowBackgrounds;
	/**
	 * Maps each picker key to the code used both for the server query in loadOptions and as the
	 * cache source in dataCache. Only these three keys have pickers.
	 */
	public static final HashMap<String, String> fieldCodes = new HashMap();
	static {
		fieldCodes.put("贷款年限", "MortgageYears");
		fieldCodes.put("商贷利率", "BusinessRate");
		fieldCodes.put("公积金利率", "ReservedFundsRate");
	}

	private TextView titleText;
	private FrameLayout content;
	private LinearLayout contentLayout;
	private LinearLayout resultLayout;
	private TextView backText;
	private MyScrollView scrollView;
	private TextView titleOtherButton;
	private View titleLeftButton;
	private SegmentedRadioGroup paymentMethodGroup;
	private SegmentedRadioGroup loanTypeGroup;
	private EditText businessAmountInput;
	private EditText accumulationAmountInput;
	private View businessAmountRow;
	private View businessRateRow;
	private View accumulationAmountRow;
	private View accumulationRateRow;
	private View resultHeaderRow;
	private View monthlyRow;
	private View firstMonthRow;
	private View lastMonthRow;
	private View loanYearRow;
	private SafeTask queryTask;
	private CacheDatabase.ItemValueDao dataCache = App.localCache
			.itemValueDao();
	/**
	 * Loaded option lists per picker key. A null entry makes showOptionPicker start loadOptions,
	 * while any non-null entry, even an empty list read from the cache, counts as loaded. Rate
	 * lists carry the suffixed Name and the plain Name2 set by appendRateSuffix.
	 */
	private HashMap<String, List<DataNode>> optionsByKey = new HashMap();
	/**
	 * Term bucket that the currently shown business rate was picked from (matched against Value2),
	 * or -1 before any pick. A term pick sets both this field and the next one to the new term.
	 */
	private int businessRateYears = -1;
	private int accumulationRateYears = -1;
	/**
	 * Views keyed by row label: resultViews holds the result texts, selectorViews the picker
	 * labels showing an option Name, and inputViews the typed term and rate fields that calculate
	 * reads. The result key " 贷款年限" has a leading space so that, in the snapshot onStop writes, it
	 * does not overwrite the term picker's entry.
	 */
	private HashMap<String, TextView> resultViews = new HashMap();
	private HashMap<String, TextView> selectorViews = new HashMap();
	private HashMap<String, EditText> inputViews = new HashMap();
	private DataNode dataRecord;
	/**
	 * Record handed to the repayment detail screen. It is fetched from the bundle in onResume and
	 * filled by calculate with the method, term, capitals and rates.
	 */
	private DataNode calcRecord;
	/**
	 * Term option values as ints, built on the first term that is not itself an option, and
	 * ascending after the reversal step; later reloads of the term list do not rebuild it.
	 */
	private int[] sortedYearValues;
	/**
	 * Rows built by addDecimalInputRow and addIntegerInputRow carry their key as tag, so a tap
	 * anywhere on the row opens the picker for that key's label.
	 */
	private View.OnClickListener rowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String key = v.getTag().toString();
			showOptionPicker(selectorViews.get(key), key);
		}
	};

	/**
	 * Inflates the shared item layout: type 1 removes the left indent of item_line, type 2 also
	 * shows item_line2, and any other value keeps the defaults. The null parent leaves the layout
	 * params to the caller's addView.
	 */
	private View createItemView(int type) {
		View view;
		if (type == 1)// 分隔线不缩进
		{
			view = getLayoutInflater().inflate(
					R.layout.commen_mortgage_caculator__item, null);
			((LinearLayout.LayoutParams) view.findViewById(R.id.item_line)
					.getLayoutParams()).leftMargin = 0;
		} else if (type == 2)
		// 显示底部分隔线
		{
			view = getLayoutInflater().inflate(
					R.layout.commen_mortgage_caculator__item, null);
			view.findViewById(R.id.item_line2).setVisibility(View.VISIBLE);
		} else {
			view = getLayoutInflater().inflate(
					R.layout.commen_mortgage_caculator__item, null);
		}
		return view;
	}

	/**
	 * Builds the result header row: the title on the left, and item_content made visible and
	 * clickable; initViews wires that click to open the repayment detail.
	 */
	private View createGroupRow(String menuTitle, String menuContent,
			View.OnClickListener listener) {
		View view = getLayoutInflater().inflate(
				R.layout.commen_mortgage_caculator__group, null);
		((TextView) (view.findViewById(R.id.item_title))).setText(menuTitle);
		((TextView) (view.findViewById(R.id.item_content))).setText(menuContent);
		view.findViewById(R.id.item_content).setOnClickListener(listener);
		view.findViewById(R.id.item_content).setVisibility(View.VISIBLE);
		return view;
	}

	/**
	 * Appends a value text to a result row and registers it under key in resultViews, where
	 * calculate, restoreFormState and onStop look it up by the same label; the row itself is
	 * tagged with key too.
	 */
	private TextView addResultField(LinearLayout parent, String value,
			String key) {
		TextView textView = new TextView(context);
		textView.setText(value);
		textView.setTextSize(14.0f);
		parent.addView(textView);
		parent.setTag(key);
		resultViews.put(key, textView);
		return textView;
	}

	private SegmentedRadioGroup createSegmentedGroup(String options[],
			int selectIndex) {
		return createSegmentedGroup(options, selectIndex, null);
	}

	/**
	 * Builds one SegmentedRadioButton per option with equal weights. The group's tag holds the
	 * selected option text, and calculate and onStop read the selection from that tag rather than
	 * from the checked state. With selectIndex >= 0, that button is checked, the tag is set and
	 * the listener runs once at build time, so its side effects start in step with the selection;
	 * a negative index leaves the tag null.
	 */
	private SegmentedRadioGroup createSegmentedGroup(final String options[],
			int selectIndex, final View.OnClickListener listener) {
		SegmentedRadioGroup group = new SegmentedRadioGroup(context);
		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(-2, -2);
		params.weight = 1.0f;
		group.setOrientation(SegmentedRadioGroup.HORIZONTAL);
		group.setGravity(Gravity.CENTER_VERTICAL);

		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SegmentedRadioButton button = (SegmentedRadioButton) v;
				((SegmentedRadioGroup) (button.getParent())).setTag(button
						.getText().toString());
				if (listener != null) {
					listener.onClick(v);
				}
			}
		};

		for (String option : options) {
			SegmentedRadioButton button = new SegmentedRadioButton(context);
			button.setText(option);
			button.setGravity(Gravity.CENTER);
			button.setTextSize(14.0f);
			button.setOnClickListener(onClickListener);
			button.setTag(option);
			group.addView(button, params);
		}

		if (selectIndex >= 0) {
			((SegmentedRadioButton) group.getChildAt(selectIndex))
					.setChecked(true);
			group.setTag(options[selectIndex]);
			if (listener != null) {
				listener.onClick(group.getChildAt(selectIndex));
			}
		}
		group.postInvalidate();
		return group;
	}

	/**
	 * Returns a new list of the options whose Value2 equals value written in decimal; for example,
	 * value 10 keeps nodes with Value2 "10". Order is kept, and no match gives an empty list.
	 */
	private List<DataNode> filterOptionsByValue(int value,
			List<DataNode> options) {
		List<DataNode> filteredOptions = new ArrayList<DataNode>();
		String valueString = value + "";
		int i = 0;
		for (int count = options.size(); i < count; i++) {
			DataNode dataNode = options.get(i);
			if (valueString.equals(dataNode.getRawValue("Value2"))) {
				filteredOptions.add(dataNode);
			}
		}

		return filteredOptions;
	}

	/**
	 * Finds the title bar and scroll container and builds the whole form. layout_parent must sit
	 * directly inside a MyScrollView, because its parent is cast to one.
	 */
	private void initViews() {
		contentLayout = (LinearLayout) findViewById(R.id.layout_parent);
		scrollView = (MyScrollView) contentLayout.getParent();
		content = (FrameLayout) findViewById(R.id.pullupmenu);
		titleText = (TextView) findViewById(R.id.titlebar_title);
		backText = (TextView) findViewById(R.id.titlebar_back_text);
		titleOtherButton = (TextView) findViewById(R.id.titlebar_btn_other);
		titleLeftButton = findViewById(R.id.titlebar_btn_left);
		titleText.setText("房贷计算器");
		backText.setText("返回");
		titleOtherButton.setText("计算");
		titleLeftButton.setOnClickListener(this);
		backText.setVisibility(View.VISIBLE);
		titleOtherButton.setOnClickListener(this);
		titleOtherButton.setVisibility(View.VISIBLE);
		resultLayout = new LinearLayout(context);
		resultLayout.setOrientation(LinearLayout.VERTICAL);
		resultLayout.setVisibility(View.GONE);

		// Rows are built only into an empty layout_parent, so the row fields below are assigned
		// only on that path; the title bar and resultLayout above are set up either way.
		if (contentLayout.getChildCount() > 0) {
			return;
		}

		contentLayout.setBackgroundColor(dividerColor);
		LinearLayout parent = contentLayout;

		// The first row uses type 1, whose divider has no left indent.
		int tpye = 1;

		View returnType = createItemView(tpye);
		parent.addView(returnType);
		LinearLayout returnTypeLL = (LinearLayout) (returnType
				.findViewById(R.id.item_layout));
		((TextView) (returnTypeLL.findViewById(R.id.item_text)))
				.setText("还款方式");

		// Preselects index 0. No listener is attached, so the selection lives only in the group
		// tag.
		paymentMethodGroup = createSegmentedGroup(paymentMethods, 0);
		returnTypeLL.addView(paymentMethodGroup, wideParams);

		//贷款类型
		View loanType = createItemView(0);
		parent.addView(loanType);
		LinearLayout loanTypeLL = (LinearLayout) (loanType
				.findViewById(R.id.item_layout));
		((TextView) (loanTypeLL.findViewById(R.id.item_text)))
				.setText("贷款类别");
		
		//商贷金额
		View businessAmount = createItemView(0);
		parent.addView(businessAmount);
		LinearLayout businessAmountLL = (LinearLayout) (businessAmount
				.findViewById(R.id.item_layout));
		((TextView) (businessAmountLL.findViewById(R.id.item_text)))
				.setText("商贷金额");
		businessAmountInput = addAmountInput(businessAmountLL, "", "万元");
		businessAmountInput.setFilters(lengthFilters);
		businessAmountRow = businessAmount;
 
		//公积金
		View accumulationAmount = createItemView(0);
		parent.addView(accumulationAmount);
		LinearLayout accumulationAmountLL = (LinearLayout) (accumulationAmount
				.findViewById(R.id.item_layout));
		((TextView) (accumulationAmountLL.findViewById(R.id.item_text)))
				.setText("公积金");
		accumulationAmountInput = addAmountInput(accumulationAmountLL, "", "万元");
		accumulationAmountInput.setFilters(lengthFilters);
		accumulationAmountRow = accumulationAmount;
		
		//贷款年限
		View mortgageYears = createItemView(0);
		parent.addView(mortgageYears);
		LinearLayout mortgageYearsLL = (LinearLayout) (mortgageYears
				.findViewById(R.id.item_layout));
		((TextView) (mortgageYearsLL.findViewById(R.id.item_text)))
				.setText("贷款年限");
		// Term row: a typed integer field and a picker label, both under key 贷款年限. A null
		// labelText leaves the label showing its hint until something is picked.
		addIntegerInputRow(mortgageYearsLL, null, "贷款年限");
		loanYearRow = mortgageYears;
		
		//商贷利率
		View businessRate = createItemView(0);
		parent.addView(businessRate);
		LinearLayout businessrateLL = (LinearLayout) (businessRate
				.findViewById(R.id.item_layout));
		((TextView) (businessrateLL.findViewById(R.id.item_text)))
				.setText("商贷利率");
		// Rate rows accept decimals such as 4.9, which calculate treats as a percent.
		addDecimalInputRow(businessrateLL, null, "商贷利率");
		businessRateRow = businessRate;
		
		//公积金利率
		View fundRate = createItemView(0);
		parent.addView(fundRate);
		LinearLayout fundRateLL = (LinearLayout) (fundRate
				.findViewById(R.id.item_layout));
		((TextView) (fundRateLL.findViewById(R.id.item_text)))
				.setText("公积金利率");
		addDecimalInputRow(fundRateLL, null, "公积金利率");
		accumulationRateRow = fundRate;

		// From here on, rows go into resultLayout, which stays GONE until calculate or a restored
		// result shows it.
		parent = resultLayout;
		View resultHeader = createGroupRow("计算结果", "还款明细 >", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openRepaymentDetail();
			}
		});
		parent.addView(resultHeader);
		resultHeaderRow = resultHeader;

		// Type 1 gives the first result row an unindented divider under the header.
		View loanAmount = createItemView(1);
		parent.addView(loanAmount);
		LinearLayout loanAmountLL = (LinearLayout) (loanAmount
				.findViewById(R.id.item_layout));
		((TextView) (loanAmountLL.findViewById(R.id.item_text)))
				.setText("贷款金额");
		addResultField(loanAmountLL, null, "贷款金额");
		
		View loanYears = createItemView(0);
		parent.addView(loanYears);
		LinearLayout loanYearsLL = (LinearLayout) (loanYears
				.findViewById(R.id.item_layout));
		((TextView) (loanYearsLL.findViewById(R.id.item_text)))
				.setText(" 贷款年限");
		addResultField(loanYearsLL, null, " 贷款年限");
		
		View interestSum = createItemView(0);
		parent.addView(interestSum);
		LinearLayout interestSumLL = (LinearLayout) (interestSum
				.findViewById(R.id.item_layout));
		((TextView) (interestSumLL.findViewById(R.id.item_text)))
				.setText("利息总额");
		addResultField(interestSumLL, null, "利息总额");
		
		View repaymentSum = createItemView(0);
		parent.addView(repaymentSum);
		LinearLayout repaymentSumLL = (LinearLayout) (repaymentSum
				.findViewById(R.id.item_layout));
		((TextView) (repaymentSumLL.findViewById(R.id.item_text)))
				.setText("还款总额");
		addResultField(repaymentSumLL, null, "还款总额");
		
		View monthlyPayment = createItemView(0);
		parent.addView(monthlyPayment);
		LinearLayout monthlyPaymentLL = (LinearLayout) (monthlyPayment
				.findViewById(R.id.item_layout));
		((TextView) (monthlyPaymentLL.findViewById(R.id.item_text)))
				.setText("每月还款");
		addResultField(monthlyPaymentLL, null, "每月还款");
		monthlyRow = monthlyPayment;
		// The three payment rows start hidden; calculate shows either the monthly row or the
		// first/last pair, according to the repayment method.
		monthlyRow.setVisibility(View.GONE);
		
		View firstMonth = createItemView(0);
		parent.addView(firstMonth);
		LinearLayout firstMonthLL = (LinearLayout) (firstMonth
				.findViewById(R.id.item_layout));
		((TextView) (firstMonthLL.findViewById(R.id.item_text)))
				.setText("首月还款");
		addResultField(firstMonthLL, null, "首月还款");
		firstMonthRow = firstMonth;
		firstMonthRow.setVisibility(View.GONE);
		
		View lastMonth = createItemView(0);
		parent.addView(lastMonth);
		LinearLayout lastMonthLL = (LinearLayout) (lastMonth
				.findViewById(R.id.item_layout));
		((TextView) (lastMonthLL.findViewById(R.id.item_text)))
				.setText("末月还款");
		addResultField(lastMonthLL, null, "末月还款");
		lastMonthRow = lastMonth;
		lastMonthRow.setVisibility(View.GONE);

		// The result block and a 1dp rule go after all the input rows.
		contentLayout.addView(resultLayout);
		View divider = new View(context);
		divider.setBackgroundColor(lineColor);
		contentLayout.addView(divider, new LinearLayout.LayoutParams(-1,
				ViewUtils.dpToPx(1.0f)));
		loanTypeLL = (LinearLayout) (loanType
				.findViewById(R.id.item_layout));
		// Built last because its listener runs at once for index 0 and calls toggleLoanTypeRows,
		// which needs the four amount and rate row fields assigned above; built any earlier, those
		// fields would still be null.
		loanTypeGroup = createSegmentedGroup(loanTypes, 0,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SegmentedRadioButton button = (SegmentedRadioButton) v;
						toggleLoanTypeRows(button.getTag().toString());
					}
				});
		loanTypeLL.addView(loanTypeGroup, wideParams);
	}

	/**
	 * Opens the option list for key under anchor, loading it first if needed. Rate lists are
	 * narrowed to one term bucket: the bucket recorded at the last pick if it still equals the
	 * typed term; otherwise the typed term if it is itself a term option; otherwise the nearest
	 * option below it, clamped to the largest; or 5 when there are no term options. Choosing a
	 * term also carries the shown rates over to the new term's bucket by Name2.
	 */
	private void showOptionPicker(final TextView anchor, final String key) {
		int value = 0;
		int years = 0;
		List<DataNode> options = optionsByKey.get(key);
		// Not loaded yet: rates may be fetched only once a term is typed, and loadOptions calls
		// this method again when the data arrives.
		if (options == null) {
			if ("贷款年限".equals(key)
					|| inputViews.get("贷款年限").getText().length() != 0) {
				loadOptions(key);
			} else {
				DialogUtils.showToast(context, "请先选贷款年限！");
			}

		} else {
			if (!"贷款年限".equals(key)) {
				TextView yearEntry = inputViews.get("贷款年限");
				years = NumberUtils.parseIntOrZero(yearEntry.getText()
						.toString());
				// parseIntOrZero turns a non-numeric term into 0, so both an empty term and an
				// invalid one stop here.
				if (yearEntry.getText().length() == 0 || years == 0) {
					DialogUtils.showToast(context, "请先选贷款年限！");
					return;
				}

				if ("商贷利率".equals(key)) {
					// The recorded bucket is reused only while the typed term still equals it.
					if (businessRateYears > 0 && businessRateYears == years) {
						value = businessRateYears;
					}
				} else if ("公积金利率".equals(key)) {
					if (accumulationRateYears > 0 && accumulationRateYears == years) {
						value = accumulationRateYears;
					}
				}

				// 按贷款年限确定利率选项的过滤年限
				if (value == 0) {
					// With no term options at all, the bucket falls back to 5.
					List<DataNode> yearList = optionsByKey.get("贷款年限");
					if (CommonUtils.isEmptyList(yearList)) {
						value = 5;
					} else {
						if (App.indexOfByField(yearEntry.getText().toString(),
								yearList, "Value") >= 0) {// 年限在选项中
							value = years;
						} else {
							// Built on first need from the term options' Value fields; non-numeric
							// values become 0.
							if (sortedYearValues == null) {
								sortedYearValues = new int[yearList.size()];
								int i = 0, size = yearList.size();
								for (; i < size; ++i) {
									sortedYearValues[i] = NumberUtils
											.parseIntOrZero(yearList.get(i)
													.getRawValue("Value"));
								}
							}
							// Reverses the array in place when its first two values descend, so a
							// descending list such as 30,20,10,5 becomes 5,10,20,30.
							if (sortedYearValues[0] > sortedYearValues[1]) {
								int n1 = sortedYearValues.length >> 1;
								int i = 0, size = sortedYearValues.length - 1;
								for (; i < n1; ++i) {
									int temp = sortedYearValues[i];
									sortedYearValues[i] = sortedYearValues[size
											- i];
									sortedYearValues[size - i] = temp;
								}
							}
							// Maps the term to the bucket at or below it. With options 5,10,20,30,
							// a term of 15 gives 10 and a term of 40 gives 30; a term below the
							// smallest option matches no interval and leaves value at 0.
							if (years <= 0) {
								value = sortedYearValues[0];
							} else if (years >= sortedYearValues[sortedYearValues.length - 1]) {
								value = sortedYearValues[sortedYearValues.length - 1];
							} else {
								int size = sortedYearValues.length - 1;
								for (int j = 0; j < size; ++j) {
									if (years == sortedYearValues[j]) {
										value = sortedYearValues[j];
										break;
									} else if (years > sortedYearValues[j]
											&& years < sortedYearValues[j + 1]) {
										value = sortedYearValues[j];
										break;
									}
								}
							}
						}
					}
				}

				// The term picker itself is never filtered; only the rate lists reach this step.
				options = filterOptionsByValue(value, options);
			}

			// Captured for the dialog callback: chosen is the list shown, and year is the bucket
			// it was filtered with.
			final List<DataNode> chosen = options;
			final int year = value;
			DialogUtils.showListDialog(context, content, "请选择" + key, anchor
					.getText().toString(), chosen, "Name",
					new DialogUtils.ClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The label shows Name, while the typed field gets Value, which is the
							// number calculate reads.
							anchor.setText(chosen.get(which).getRawValue("Name"));
							if ("贷款年限".equals(key)) {
								int years = NumberUtils.parseIntOrZero(chosen
										.get(which).getRawValue("Value"));
								inputViews.get("贷款年限").setText("" + years);

								// Carries the shown business rate over to the new term: find its
								// node in the old bucket by the displayed Name, then take the node
								// with the same Name2 (the name without the appended rate) from
								// the new bucket. For example, moving from 5 to 10 years with a
								// rate named A shows the 10-year A rate. If the new bucket has no
								// A, both the label and the field are cleared; if the new bucket
								// is empty, nothing changes.
								DataNode businessRateNode = null;
								TextView textView = selectorViews.get("商贷利率");
								String businessRateName = textView.getText()
										.toString();
								if (businessRateName.length() > 0) {
									if (businessRateYears > 0) {
										List<DataNode> items = optionsByKey
												.get("商贷利率");
										items = filterOptionsByValue(
												businessRateYears, items);
										// A displayed name that the stored bucket does not hold
										// leaves the rate as it is.
										int rateIndex = App.indexOfByField(businessRateName,
												items, "Name");
										if (rateIndex >= 0) {
											businessRateNode = items.get(rateIndex);
										}
									}
									if (businessRateNode != null) {
										List<DataNode> items = optionsByKey
												.get("商贷利率");
										items = filterOptionsByValue(years,
												items);
										if (!CommonUtils.isEmptyList(items)) {
											int index = App
													.indexOfByField(
															businessRateNode
																	.getRawValue("Name2"),
															items, "Name2");
											if (index >= 0) {
												textView.setText(items.get(
														index).getRawValue("Name"));
												inputViews.get("商贷利率").setText(items.get(
														index).getRawValue("Value"));
											} else {
												textView.setText("");
												inputViews.get("商贷利率").setText("");
											}
										}
									}
								}

								// Same carry-over for the fund rate.
								DataNode accumulationRateNode = null;
								textView = selectorViews.get("公积金利率");
								String accumulationRateName = textView.getText()
										.toString();
								if (accumulationRateName.length() > 0) {
									if (accumulationRateYears > 0) {
										List<DataNode> items = optionsByKey
												.get("公积金利率");
										items = filterOptionsByValue(
												accumulationRateYears, items);
										int rateIndex = App.indexOfByField(accumulationRateName,
												items, "Name");
										if (rateIndex >= 0) {
											accumulationRateNode = items.get(rateIndex);
										}
									}
									if (accumulationRateNode != null) {
										List<DataNode> items = optionsByKey
												.get("公积金利率");
										items = filterOptionsByValue(years,
												items);
										if (!CommonUtils.isEmptyList(items)) {
											int index = App
													.indexOfByField(
															accumulationRateNode
																	.getRawValue("Name2"),
															items, "Name2");
											if (index >= 0) {
												textView.setText(items.get(
														index).getRawValue("Name"));
												inputViews.get("公积金利率").setText(items.get(
														index).getRawValue("Value"));
											} else {
												textView.setText("");
												inputViews.get("公积金利率").setText("");
											}
										}
									}
								}

								// The new term becomes the bucket for both rates, so the next rate
								// pick filters by it while the typed term stays the same.
								businessRateYears = years;
								accumulationRateYears = years;
							} else {
								// Rate pick: store the percent Value and remember which bucket it
								// came from.
								inputViews.get(key).setText(
										chosen.get(which).getRawValue("Value"));
								if ("商贷利率".equals(key)) {
									businessRateYears = year;
								} else if ("公积金利率".equals(key)) {
									accumulationRateYears = year;
								}
							}
						}
					});
		}
	}

	/**
	 * Fetches the options for key in a SafeTask, replacing any earlier query. On success with at
	 * least one row, the list is kept in optionsByKey and written to dataCache, rate lists get
	 * their suffix, and the picker is reopened; since the entry is now non-null, that call shows
	 * the dialog instead of loading again. Empty rows show a data-error toast, and a failed result
	 * shows its own message.
	 */
	private void loadOptions(final String key) {
		removeTask(queryTask);
		queryTask = new SafeTask(context) {

			public Result request(XmlBuilder... param) {
				return App.sessionManager.getItemValue(fieldCodes.get(key));
			}

			public void handleResult(Result result) {
				if (result.isSuccess()) {
					List<DataNode> options = result.getObj()
							.getChildren("rows");
					if (options != null && options.size() > 0) {
						optionsByKey.put(key, options);
						// The save happens before appendRateSuffix; restoreFormState applies the
						// suffix to whatever it reads back from the cache.
						dataCache.saveAll(fieldCodes.get(key), options);
						if ("商贷利率".equals(key) || "公积金利率".equals(key)) {
							appendRateSuffix(options);
						}
						showOptionPicker(selectorViews.get(key), key);
					} else {
						DialogUtils.showToast(context, "数据错误，请及时与开发者联系！");
					}
				} else {
					result.show(context);
				}
			}

			@Override
			public Result doInBackground(XmlBuilder... params) {
				return request(params);
			}

			@Override
			public void onPostExecute(Result result) {
				handleResult(result);
			}
		};
		queryTask.setProgressDialog("正在努力加载...");
		queryTask.execute(new XmlBuilder[0]);
	}

	/**
	 * Keeps the original name in Name2 and rewrites Name as the name, a space, the rate and a
	 * percent sign; for example, Name A with Value 4.9 becomes "A 4.9%" with Name2 "A". The term
	 * picker matches on Name2. A second call on the same list appends the rate again.
	 */
	private void appendRateSuffix(List<DataNode> options) {
		if (options != null) {
			int i = 0, size = options.size();
			for (; i < size; ++i) {
				DataNode dataNode = options.get(i);
				dataNode.putValue("Name2", dataNode.getRawValue("Name"));
				dataNode.putValue("Name",
						dataNode.getRawValue("Name") + " "
								+ dataNode.getRawValue("Value") + "%");
			}
		}
	}

	/**
	 * Builds a rate row: a narrow decimal EditText registered in inputViews, then a label
	 * registered in selectorViews that fills the rest of the row. The row is tagged with key and
	 * its clicks go to rowClickListener, so typing and picking are two ways to set the same value.
	 */
	private TextView addDecimalInputRow(LinearLayout parent, String labelText,
			String key) {
		EditText editText = new EditText(context);
		editText.setSingleLine(true);
		editText.setText("");
		editText.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		editText.setBackgroundResource(R.drawable.cces_bg_txt_fields);
		editText.setTextSize(14.0f);
		editText.setHint("可输入");
		parent.addView(editText, narrowParams);
		inputViews.put(key, editText);
		TextView controlLabel = new TextView(context);
		controlLabel.setSingleLine(true);
		controlLabel.setText(labelText);
		controlLabel.setTextSize(14.0f);
		controlLabel.setHint("请选择");
		controlLabel.setBackgroundResource(R.drawable.cces_list_item_pref_more);
		parent.setBackgroundResource(R.drawable.pullupmenu_item);
		parent.addView(controlLabel, weightParams);
		parent.setTag(key);
		parent.setOnClickListener(rowClickListener);
		selectorViews.put(key, controlLabel);
		return controlLabel;
	}

	/**
	 * Hands calcRecord to the activity's detail view; before any calculation, it holds whatever
	 * the bundle's record already contained.
	 */
	private void openRepaymentDetail() {
		DataNode dataNode = calcRecord;
		MortgageCalculatorAct.getInstance().showDetail(dataNode);
	}

	/**
	 * Any other input, including null, falls to the last branch and shows all four rows, as for a
	 * combined loan. calculate reads amounts and rates only from shown rows, so this also decides
	 * which values count.
	 */
	private void toggleLoanTypeRows(String active) {
		if (loanTypes[0].equals(active))// 纯商贷时
		{
			accumulationAmountRow.setVisibility(View.GONE);
			accumulationRateRow.setVisibility(View.GONE);
			businessAmountRow.setVisibility(View.VISIBLE);
			businessRateRow.setVisibility(View.VISIBLE);
		//公积金
		} else if (loanTypes[1].equals(active)) {
			businessAmountRow.setVisibility(View.GONE);
			businessRateRow.setVisibility(View.GONE);
			accumulationAmountRow.setVisibility(View.VISIBLE);
			accumulationRateRow.setVisibility(View.VISIBLE);
		} else {
			businessAmountRow.setVisibility(View.VISIBLE);
			businessRateRow.setVisibility(View.VISIBLE);
			accumulationAmountRow.setVisibility(View.VISIBLE);
			accumulationRateRow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same as addDecimalInputRow but integer-only; used for the term row.
	 */
	private TextView addIntegerInputRow(LinearLayout parent, String labelText,
			String key) {
		EditText editText = new EditText(context);
		editText.setSingleLine(true);
		editText.setText("");
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setBackgroundResource(R.drawable.cces_bg_txt_fields);
		editText.setTextSize(14.0f);
		editText.setHint("可输入");
		parent.addView(editText, narrowParams);
		inputViews.put(key, editText);
		TextView controlLabel = new TextView(context);
		controlLabel.setSingleLine(true);
		controlLabel.setText(labelText);
		controlLabel.setTextSize(14.0f);
		controlLabel.setHint("请选择");
		controlLabel.setBackgroundResource(R.drawable.cces_list_item_pref_more);
		parent.setBackgroundResource(R.drawable.pullupmenu_item);
		parent.addView(controlLabel, weightParams);
		parent.setTag(key);
		parent.setOnClickListener(rowClickListener);
		selectorViews.put(key, controlLabel);
		return controlLabel;
	}

	/**
	 * Loads the three option lists from dataCache and suffixes the rate lists. Then, if onStop
	 * saved a snapshot under _Cache, it refills the groups, inputs and results from that snapshot.
	 * Term and rate labels are restored only when their option list is non-empty, and the typed
	 * fields come from the keys ending in 2. This method does not set businessRateYears or
	 * accumulationRateYears.
	 */
	private void restoreFormState() {
		optionsByKey.put("贷款年限", dataCache.listBySource(fieldCodes.get("贷款年限")));
		optionsByKey.put("商贷利率", dataCache.listBySource(fieldCodes.get("商贷利率")));
		optionsByKey.put("公积金利率",
				dataCache.listBySource(fieldCodes.get("公积金利率")));
		appendRateSuffix(optionsByKey.get("商贷利率"));
		appendRateSuffix(optionsByKey.get("公积金利率"));
		DataNode cache = bundle.getBackup().getChild("_Cache");
		if (cache != null) {
			String paymentMethod = cache.getRawValue("还款方式");
			// Any stored value other than index 0 selects index 1. setChecked does not fire the
			// click listener, so the tag is set by hand.
			if (paymentMethods[0].equals(paymentMethod)) {
				paymentMethodGroup.setTag(paymentMethods[0]);
				((SegmentedRadioButton) paymentMethodGroup.getChildAt(0)).setChecked(true);
			} else {
				paymentMethodGroup.setTag(paymentMethods[1]);
				((SegmentedRadioButton) paymentMethodGroup.getChildAt(1)).setChecked(true);
			}

			String loanType = cache.getRawValue("贷款类别");
			if (loanTypes[0].equals(loanType)) {
				loanTypeGroup.setTag(loanTypes[0]);
				((SegmentedRadioButton) loanTypeGroup.getChildAt(0)).setChecked(true);
			} else if (loanTypes[1].equals(loanType)) {
				loanTypeGroup.setTag(loanTypes[1]);
				((SegmentedRadioButton) loanTypeGroup.getChildAt(1)).setChecked(true);
			} else {
				loanTypeGroup.setTag(loanTypes[2]);
				((SegmentedRadioButton) loanTypeGroup.getChildAt(2)).setChecked(true);
			}

			// Called explicitly because checking a button does not run the group's listener; a
			// missing value shows all rows, matching the combined selection above.
			toggleLoanTypeRows(loanType);
			businessAmountInput.setText(cache.getRawValue("商贷金额"));
			accumulationAmountInput.setText(cache.getRawValue("公积金"));
			if (optionsByKey.get("贷款年限") != null
					&& optionsByKey.get("贷款年限").size() > 0) {
				selectorViews.get("贷款年限").setText(
						cache.getRawValue("贷款年限"));
			} else {
				selectorViews.get("贷款年限").setText("");
			}

			inputViews.get("贷款年限").setText(cache.getRawValue("贷款年限2"));
			if (optionsByKey.get("商贷利率") != null
					&& optionsByKey.get("商贷利率").size() > 0) {
				selectorViews.get("商贷利率").setText(
						cache.getRawValue("商贷利率"));
			} else {
				selectorViews.get("商贷利率").setText("");
			}

			inputViews.get("商贷利率").setText(cache.getRawValue("商贷利率2"));
			if (optionsByKey.get("公积金利率") != null
					&& optionsByKey.get("公积金利率").size() > 0) {
				selectorViews.get("公积金利率").setText(
						cache.getRawValue("公积金利率"));
			} else {
				selectorViews.get("公积金利率").setText("");
			}

			inputViews.get("公积金利率").setText(cache.getRawValue("公积金利率2"));
			// The result block reappears only when a loan amount was saved. The payment rows below
			// follow whether their saved text is empty, which matches calculate blanking the
			// unused ones.
			if (!isEmpty(cache.getRawValue("贷款金额"))) {
				resultLayout.setVisibility(View.VISIBLE);
			}

			resultViews.get("贷款金额").setText(cache.getRawValue("贷款金额"));
			resultViews.get(" 贷款年限").setText(cache.getRawValue(" 贷款年限"));
			if (isEmpty(cache.getRawValue("每月还款"))) {
				monthlyRow.setVisibility(View.GONE);
			} else {
				resultViews.get("每月还款").setText(cache.getRawValue("每月还款"));
				monthlyRow.setVisibility(View.VISIBLE);
			}

			if (isEmpty(cache.getRawValue("首月还款"))) {
				firstMonthRow.setVisibility(View.GONE);
			} else {
				resultViews.get("首月还款").setText(cache.getRawValue("首月还款"));
				firstMonthRow.setVisibility(View.VISIBLE);
			}

			if (isEmpty(cache.getRawValue("末月还款"))) {
				lastMonthRow.setVisibility(View.GONE);
			} else {
				resultViews.get("末月还款").setText(cache.getRawValue("末月还款"));
				lastMonthRow.setVisibility(View.VISIBLE);
			}

			resultViews.get("利息总额").setText(cache.getRawValue("利息总额"));
			resultViews.get("还款总额").setText(cache.getRawValue("还款总额"));
		}
	}

	/**
	 * Amount field that takes the spare width, integer-only, with an optional unit label placed
	 * 4dp to its right.
	 */
	private EditText addAmountInput(LinearLayout parent, String value,
			String labelText) {
		EditText editText = new EditText(context);
		editText.setText(value);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setBackgroundResource(R.drawable.cces_bg_txt_fields);
		editText.setTextSize(14.0f);
		editText.setHint("请输入");
		parent.addView(editText, weightParams);
		if (!TextUtils.isEmpty(labelText)) {
			TextView textView = new TextView(context);
			textView.setText(labelText);
			textView.setTextSize(14.0f);
			parent.addView(textView, marginParams);
		}
		return editText;
	}

	/**
	 * Validates the shown inputs in order (business amount, fund amount, term, business rate, fund
	 * rate) and stops at the first problem, scrolling to its row and showing a shake toast.
	 * Amounts are in ten-thousand-yuan units and rates in percent. Results go to the result views
	 * and the inputs to calcRecord, which onResume must already have set.
	 */
	private void calculate() {
		double businessRate = 0.0;
		double accumulationRate = 0.0;
		double businessAmount, accumulationAmount;
		LoanCalculator.LoanInfo businessLoan;
		LoanCalculator.LoanInfo accumulationLoan;
		int years = 0;
		// A hidden row counts as 0, so a pure fund loan never reads the business amount.
		if (businessAmountInput.isShown()) {
			EditText editText = this.businessAmountInput;
			String value = editText.getText().toString().trim();
			if (value.length() == 0) {
				scrollToRow(editText);
				DialogUtils.showShakeToast(context, editText, "请输入贷款金额");
				return;
			}

			try {
				businessAmount = Double.parseDouble(value);
			} catch (Exception e) {
				e.printStackTrace();
				scrollToRow(editText);
				DialogUtils.showShakeToast(context, editText, "贷款金额输入不合法！");
				return;
			}
		} else {
			businessAmount = 0.0D;
		}

		if (accumulationAmountInput.isShown()) {
			EditText editText = this.accumulationAmountInput;
			String value = editText.getText().toString().trim();
			if (value.length() == 0) {
				scrollToRow(editText);
				DialogUtils.showShakeToast(context, editText, "请输入公积金");
				return;
			}

			try {
				accumulationAmount = Double.parseDouble(value);
			} catch (Exception e) {
				e.printStackTrace();
				scrollToRow(editText);
				DialogUtils.showShakeToast(context, editText, "公积金输入不合法！");
				return;
			}
		} else {
			accumulationAmount = 0.0D;
		}

		View editText = inputViews.get("贷款年限");
		String value = ((TextView) editText).getText().toString();
		if (value.length() == 0) {
			scrollToRow(editText);
			DialogUtils.showShakeToast(context, editText, "请选择或输入贷款年限");
			return;
		}

		// parseIntOrZero maps both non-numeric text and 0 to 0, which the check below rejects.
		years = NumberUtils.parseIntOrZero(value);

		if (years <= 0) {
			scrollToRow(editText);
			DialogUtils.showShakeToast(context, editText, "贷款年限输入不合法！");
			return;
		}

		editText = inputViews.get("商贷利率");
		if (editText.isShown()) {
			value = ((TextView) editText).getText().toString();
			if (value.length() == 0) {
				scrollToRow(editText);
				DialogUtils.showShakeToast(context, editText, "请选择商贷利率");
				return;
			}

			// Converts percent to a fraction: 4.9 becomes 0.049. Non-numeric text passes the empty
			// check and becomes 0 here.
			businessRate = NumberUtils.parseDoubleOrZero(value) / 100.0D;// 获取利率
		}

		editText = inputViews.get("公积金利率");
		if (editText.isShown()) {
			value = ((TextView) editText).getText().toString();
			if (value.length() == 0) {
				scrollToRow(editText);
				DialogUtils.showShakeToast(context, editText, "请选择公积金利率");
				return;
			}

			accumulationRate = NumberUtils.parseDoubleOrZero(value) / 100.0D;
		}

		LoanCalculator.RepaymentType repaymentType;
		// The selection is read from the group tag set by createSegmentedGroup or
		// restoreFormState, and the method name is also stored for the detail view.
		String paymentMethod = paymentMethodGroup.getTag().toString();
		if (paymentMethods[0].equals(paymentMethod)) {
			repaymentType = LoanCalculator.RepaymentType.PrincipalAndInterest;
			calcRecord.putValue("PaymentMethod", "PrincipalAndInterest");
		} else {
			repaymentType = LoanCalculator.RepaymentType.Principal;
			calcRecord.putValue("PaymentMethod", "Principal");
		}

		LoanCalculator.LoanInfo loanInfo;
		double loanSum, interestSum, repaymentSum, monthlyPayment, businessLastMonthPayment, 
			lastMonthPayment;
		String loanType = loanTypeGroup.getTag().toString();//获取贷款类别
		if (loanTypes[0].equals(loanType))//对于纯商贷只获取商贷利率
		{
			// Amounts are scaled to yuan and the term to months: 100 (ten-thousand yuan) over 30
			// years gives a principal of 1,000,000 and 360 periods. Interest is the total payment
			// minus the principal.
			loanInfo = LoanCalculator.createLoanInfo(businessAmount * 10000, repaymentType,
					years * 12, businessRate);
			loanSum = loanInfo.getPrincipal();
			repaymentSum = loanInfo.getTotalPayment();
			interestSum = repaymentSum - loanSum;
			monthlyPayment = loanInfo.getMonthlyPayment();
			lastMonthPayment = loanInfo.getPaymentForPeriod(loanInfo.getMonths());
			calcRecord.putValue("years", "" + years);
			calcRecord.putValue("businessCapital", "" + (businessAmount * 10000));
			calcRecord.putValue("businessInterest", "" + businessRate);
			// The other loan part's fields are blanked so that values from a previous calculation
			// do not stay in calcRecord.
			calcRecord.putValue("accumulationCapital", "");
			calcRecord.putValue("accumulationInterest", "");
		} else if (loanTypes[1].equals(loanType))//对于纯公积金贷只获取公积金利率
		{
			loanInfo = LoanCalculator.createLoanInfo(accumulationAmount * 10000, repaymentType,
					years * 12, accumulationRate);
			loanSum = loanInfo.getPrincipal();
			repaymentSum = loanInfo.getTotalPayment();
			monthlyPayment = loanInfo.getMonthlyPayment();
			lastMonthPayment = loanInfo.getPaymentForPeriod(loanInfo.getMonths());
			calcRecord.putValue("years", "" + years);
			calcRecord.putValue("businessCapital", "");
			calcRecord.putValue("businessInterest", "");
			calcRecord.putValue("accumulationCapital", "" + (accumulationAmount * 10000));
			calcRecord.putValue("accumulationInterest", "" + accumulationRate);
			interestSum = repaymentSum - loanSum;
		} else//对于组合贷两种利率都需要获取
		{
			// Combined loan: each part is computed on the same term and the figures are added.
			// Both parts use years * 12 months, so the business loan's month count also indexes
			// the fund loan's last period.
			businessLoan = LoanCalculator.createLoanInfo(businessAmount * 10000, repaymentType,
					years * 12, businessRate);
			accumulationLoan = LoanCalculator.createLoanInfo(accumulationAmount * 10000, repaymentType,
					years * 12, accumulationRate);
			loanSum = businessLoan.getPrincipal() + accumulationLoan.getPrincipal();
			repaymentSum = businessLoan.getTotalPayment() + accumulationLoan.getTotalPayment();
			interestSum = repaymentSum - loanSum;
			monthlyPayment = businessLoan.getMonthlyPayment() + accumulationLoan.getMonthlyPayment();
			businessLastMonthPayment = businessLoan.getPaymentForPeriod(businessLoan.getMonths());
			lastMonthPayment = businessLastMonthPayment + accumulationLoan.getPaymentForPeriod(businessLoan.getMonths());
			calcRecord.putValue("years", "" + years);
			calcRecord.putValue("businessCapital", "" + (businessAmount * 10000));
			calcRecord.putValue("businessInterest", "" + businessRate);
			calcRecord.putValue("accumulationCapital", "" + (accumulationAmount * 10000));
			calcRecord.putValue("accumulationInterest", "" + accumulationRate);
		}

		// Shows at most two decimals and forces none; for example, 1234.567 rounds to two places
		// and 1500.0 shows none. Grouping follows the default locale.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(0);//这是说小数点后至少有0位
		// The amount row sums the two inputs in ten-thousand-yuan units; a hidden row added 0.
		resultViews.get("贷款金额").setText(nf.format((businessAmount + accumulationAmount))
				+ "万");
		resultViews.get(" 贷款年限").setText(years + "年");
		resultViews.get("利息总额").setText(nf.format(interestSum) + "元");
		resultViews.get("还款总额").setText(nf.format(repaymentSum) + "元");
		// Equal installments show one monthly figure; equal principal shows monthlyPayment as the
		// first month and the final period's payment as the last. The unused texts are blanked so
		// that onStop saves them empty and restoreFormState keeps their rows hidden.
		if (paymentMethods[0].equals(paymentMethodGroup.getTag().toString()))
		{
			firstMonthRow.setVisibility(View.GONE);
			lastMonthRow.setVisibility(View.GONE);
			resultViews.get("每月还款").setText(nf.format(monthlyPayment) + "元");
			monthlyRow.setVisibility(View.VISIBLE);
			resultViews.get("首月还款").setText("");
			resultViews.get("末月还款").setText("");
		} else
		{
			monthlyRow.setVisibility(View.GONE);
			resultViews.get("首月还款").setText(nf.format(monthlyPayment) + "元");
			resultViews.get("末月还款").setText(nf.format(lastMonthPayment) + "元");
			firstMonthRow.setVisibility(View.VISIBLE);
			lastMonthRow.setVisibility(View.VISIBLE);
			resultViews.get("每月还款").setText("");
		}
		if (!resultLayout.isShown()) {
			resultLayout.setVisibility(View.VISIBLE);
		}
		// The scroll is posted, so it runs after the layout that the visibility change triggers.
		scrollToItem(resultLayout);
		DialogUtils.showToast(context, "计算完毕！");
	}

	/**
	 * Scrolls so the row holding item comes to the top. item sits in item_layout, whose parent is
	 * the row added to layout_parent, so the two getTop offsets add up to the row's position in
	 * the scroll content. It runs at once, using the current layout.
	 */
	public void scrollToRow(View item) {
		if (scrollView != null) {
			View row = (View) item.getParent();
			View group = (View) row.getParent();
			scrollView.stopAndScrollTo(0, group.getTop() + row.getTop());
		}

	}

	/**
	 * Defers the scroll with post, so item's top reflects a layout pass that is still pending,
	 * such as after resultLayout has just been made visible.
	 */
	public void scrollToItem(final View item) {
		if (scrollView != null) {
			scrollView.post(new Runnable() {

				@Override
				public void run() {
					scrollView.stopAndScrollTo(0, item.getTop());
				}
			});
		}
	}

	/**
	 * Builds the form before restoring it, because restoreFormState writes into the groups and
	 * maps that initViews fills.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		dataRecord = bundle.getData().getChild("_Data");
		initViews();
		restoreFormState();
	}

	@Override
	public void onClick(View v) {
		// The left title button leaves the screen, and the other title button runs calculate.
		switch (v.getId()) {
		case R.id.titlebar_btn_left:
			exit();
			break;

		case R.id.titlebar_btn_other:
			calculate();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mortgage_calculator, null);
	}

	/**
	 * Passes the pending options query to removeTask before teardown, as loadOptions does before
	 * starting a new one.
	 */
	@Override
	public void onDestroy() {
		removeTask(queryTask);
		super.onDestroy();
	}

	/**
	 * A picker label is kept only while its option list holds entries. calcRecord is then fetched
	 * from the bundle on every resume, and calculate writes into it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (optionsByKey.get("贷款年限") == null || optionsByKey.get("贷款年限").size() <= 0) {
			selectorViews.get("贷款年限").setText("");
		}
		if (optionsByKey.get("商贷利率") == null || optionsByKey.get("商贷利率").size() <= 0) {
			selectorViews.get("商贷利率").setText("");
		}
		if (optionsByKey.get("公积金利率") == null || optionsByKey.get("公积金利率").size() <= 0) {
			selectorViews.get("公积金利率").setText("");
		}
		calcRecord = bundle.getOrCreate("calcRecord");
	}

	/**
	 * Snapshots the form into the bundle backup under _Cache, which restoreFormState reads: the
	 * group tags, the amounts, the picker labels under the plain keys, the typed term and rates
	 * under the keys ending in 2, and every result text under its result key. The result term key
	 * keeps its leading space so it does not overwrite the picker label's entry.
	 */
	@Override
	public void onStop() {
		DataNode node = new DataNode();
		node.putValue("还款方式", paymentMethodGroup.getTag().toString());
		node.putValue("贷款类别", loanTypeGroup.getTag().toString());
		node.putValue("商贷金额", businessAmountInput.getText().toString());
		node.putValue("公积金", accumulationAmountInput.getText().toString());
		node.putValue("贷款年限", selectorViews.get("贷款年限").getText().toString());
		node.putValue("商贷利率", selectorViews.get("商贷利率").getText().toString());
		node.putValue("公积金利率", selectorViews.get("公积金利率").getText().toString());
		node.putValue("贷款金额", resultViews.get("贷款金额").getText().toString());
		node.putValue(" 贷款年限", resultViews.get(" 贷款年限").getText().toString());
		node.putValue("每月还款", resultViews.get("每月还款").getText().toString());
		node.putValue("首月还款", resultViews.get("首月还款").getText().toString());
		node.putValue("末月还款", resultViews.get("末月还款").getText().toString());
		node.putValue("利息总额", resultViews.get("利息总额").getText().toString());
		node.putValue("还款总额", resultViews.get("还款总额").getText().toString());
		node.putValue("商贷利率2", inputViews.get("商贷利率").getText().toString());
		node.putValue("公积金利率2", inputViews.get("公积金利率").getText().toString());
		node.putValue("贷款年限2", inputViews.get("贷款年限").getText().toString());
		bundle.putBackup("_Cache", node);
		super.onStop();
	}

}
