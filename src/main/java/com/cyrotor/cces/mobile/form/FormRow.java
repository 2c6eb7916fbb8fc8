/*
 * Builds one form row as a vertical LinearLayout: a content strip, optionally led by a
 * right-aligned title in a fixed-width label column, followed by a one-pixel divider. Subclasses
 * add their input widgets to contentLayout and implement refreshView, requestInputFocus and
 * setValues. The protected helpers wire those widgets to the row's DataNode. Each listener writes
 * the user's choice into V1 or V2 of that node, and most then notify the FormAdapter controller
 * through putFieldValue, dispatchRowClick or refreshRowVisibility. Picker and touch handlers first
 * set controller.data to the row being edited, so the controller knows which row is current. The
 * static colors and layout params are shared by every row.
 */
package com.cyrotor.cces.mobile.form;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyrotor.cces.App;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.view.ViewUtils;
import com.cyrotor.cces.base.BaseActivity.InputMethodUtils;

import app.draneren.RemoteFilterMenu;

import java.util.Calendar;
import java.util.List;

/**
 * 表单行控件
 *
 */

public abstract class FormRow extends LinearLayout {

    /**
     * Fires on both gaining and losing focus and copies the box's text into V1 of the DataNode
     * stored as the view's tag. The view must be an EditText tagged with a DataNode, or the casts
     * throw.
     */
    protected static final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean isFocus) {
            EditText et = (EditText) v;
            DataNode builder = (DataNode) v.getTag();
            builder.putValue("V1", et.getText().toString());
        }
    };

    protected static final int lightGrayColor = Color.parseColor("#d7d7d7");
    protected static final int blackColor = Color.parseColor("#000000");

    /**
     * Indexed by setRowTitleColor: index 0 (black) for normal rows, index 1 (red) for rows whose
     * IM flag is checked.
     */
    protected static final int[] titleColors = {blackColor, Color.RED};

    /**
     * These are computed once from dp when the class loads. Rows read them when they are built, so
     * changing them later affects only rows built afterwards. The label margin set in the static
     * block below keeps the old value.
     */
    public static int hPadding = ViewUtils.dpToPx(8.0F);
    public static int vPadding = ViewUtils.dpToPx(8.0F);
    public static int minRowHeight = ViewUtils.dpToPx(40.0F);
    /**
     * The fixed 84dp width makes titles line up in one column across all titled rows.
     */
    protected static final LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(ViewUtils.dpToPx(84.0F), LinearLayout.LayoutParams.WRAP_CONTENT);
    protected static final LinearLayout.LayoutParams weightedWrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    protected static final LinearLayout.LayoutParams wrapMatchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    protected static final LinearLayout.LayoutParams matchWrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    protected static final LinearLayout.LayoutParams wrapWrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    protected static final LinearLayout.LayoutParams weightedParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);

    static {
        // Runs once at class load, after the static fields above it, so hPadding is already
        // computed here. A weight of 1 lets a widget take whatever width the horizontal content
        // strip has left.
        labelLayoutParams.rightMargin = hPadding;

        weightedWrapParams.rightMargin = hPadding;
        weightedWrapParams.weight = 1;

        weightedParams.weight = 1;

    }

    public static final int dividerColor = Color.parseColor("#d4d4d4");
    /**
     * The height of 1 is in pixels, not dp, so the divider stays one pixel thick on every screen
     * density.
     */
    protected static final LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
    /**
     * 上下文
     */
    protected Context context;
    /**
     * 控件样式构建数据
     */
    protected DataNode dataRecord;
    /**
     * 标题
     */
    protected TextView titleView;
    /**
     * 内容
     */
    protected LinearLayout contentLayout;
    /**
     * 是否包含标题
     */
    protected boolean hasTitle;
    /**
     * 表单控制器
     */
    protected FormAdapter controller;
    /**
     * 当前被点击的控件
     */
    protected View lastClickedView;

    /**
     * Defaults to the titled layout.
     */
    public FormRow(FormAdapter controller, DataNode data) {
        this(controller, data, true);
    }

    /**
     * Builds the layout inside the constructor. Subclass constructors can therefore add to
     * contentLayout straight away. An override of the build methods, however, runs before any
     * subclass field initializer or constructor body.
     */
    public FormRow(FormAdapter controller, DataNode data, boolean hasTitle) {
        super(controller.context);

        this.controller = controller;
        this.context = controller.context;
        this.dataRecord = data;
        this.hasTitle = hasTitle;
        setOrientation(LinearLayout.VERTICAL);
        if (hasTitle) {
            buildTitledLayout();
        } else {
            buildPlainLayout();
        }
    }

    /**
     * 给选择文字加上默认提示
     *
     * @param input 输入值
     * @return 返回值
     */
    public static final String withSelectHint(String input) {
        // Empty or null input gives the placeholder, e.g. null becomes "请选择", while "abc" is
        // returned unchanged. The date, time and input variants below follow the same rule.
        return TextUtils.isEmpty(input) ? "请选择" : input;
    }

    /**
     * Called after contentLayout has been added, so the divider always sits below the row content.
     */
    private void addDivider() {
        View view = new View(context);
        view.setBackgroundColor(dividerColor);
        addView(view, dividerParams);
    }

    /**
     * The signed flag lets a minus sign be typed. Both variants allow decimals, so with isNegative
     * false, "3.5" can be entered but "-3" cannot.
     */
    protected static final void applyNumberInputType(EditText editText, boolean isNegative) {
        if (isNegative) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
    }

    /**
     * 给选择日期加上默认提示
     *
     * @param input 输入值
     * @return 返回值
     */
    public static final String withDateHint(String input) {
        return TextUtils.isEmpty(input) ? "请选择日期" : input;
    }

    /**
     * 给选择时间加上默认提示
     *
     * @param input 输入值
     * @return 返回值
     */
    public static final String withTimeHint(String input) {
        return TextUtils.isEmpty(input) ? "请选择时间" : input;
    }

    /**
     * 给输入加上默认提示
     *
     * @param input 输入值
     * @return 返回值
     */
    public static final String withInputHint(String input) {
        return TextUtils.isEmpty(input) ? "请输入" : input;
    }

    /**
     * Does nothing on untitled rows, because only the titled layout creates titleView.
     */
    public void setTitleLayoutParams(LinearLayout.LayoutParams params) {
        if (titleView != null && hasTitle) {
            titleView.setLayoutParams(params);
        }
    }

    /**
     * Makes the whole content strip clickable for a single-choice picker, with the row's DataNode
     * as its tag. isIgnored is worked out once here from FD1, not on each click. On click,
     * controller.checkRow decides whether the picker opens at all. A non-empty RU names another
     * field whose row is passed to the picker as parent item.
     */
    protected void setSelectClickListener(final TextView textView, final boolean supportsInput) {

        final boolean isIgnored = controller.isIgnored(dataRecord.getRawValue("FD1"));
        contentLayout.setTag(dataRecord);
        contentLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final DataNode builder = (DataNode) v.getTag();

                if (controller.checkRow(builder)) {
                    DataNode parentData = null;
                    if (!TextUtils.isEmpty(builder.getRawValue("RU"))) {
                        parentData = controller.getRowByField(builder.getRawValue("RU"));
                    }
                    controller.data = builder;
                    RemoteFilterMenu.OnItemPickedListener pickListener = new RemoteFilterMenu.OnItemPickedListener() {
                        @Override
                        public void onItemPicked(int position, DataNode item) {
                            // Acts only when the picked Value differs from the current V1. Picking
                            // the same item again changes nothing and does not clear dependent
                            // rows.
                            if (!builder.getValueOrEmpty("V1").equals(item.getRawValue("Value"))) {
                                builder.putValue("V1", item.getRawValue("Value"));
                                // The display text in V2 is Name1 when the item has it; otherwise
                                // it is Name passed through App.filterDefault.
                                if (item.isEmpty("Name1")){
                                    builder.putValue("V2", App.filterDefault(item.getRawValue("Name")));
                                }else {
                                    builder.putValue("V2", item.getRawValue("Name1"));
                                }
                                textView.setText(builder.getRawValue("V2"));

                                // 清空依赖当前字段的行
                                String refreshRows = builder.getRawValue("RD");
                                if (!TextUtils.isEmpty(refreshRows)) {
                                    // RD holds comma-separated field keys, e.g. "city,district".
                                    // Each key that resolves to a row has its V1 and V2 emptied
                                    // and its view redrawn; keys with no row are skipped.
                                    for (String key : refreshRows.split(",")) {
                                        DataNode row = controller.getRowByField(key);
                                        if (row != null) {
                                            row.putValue("V1", "");
                                            row.putValue("V2", "");
                                            FormRow rowView = controller.getRowView(row);
                                            rowView.refreshView();
                                        }
                                    }
                                }

                                // The value is stored first, then list values and the row-updated
                                // hook run, then the click is dispatched. Visibility is recomputed
                                // last, so it sees every earlier change.
                                controller.putFieldValue(builder, builder.getRawValue("V2"));
                                controller.applyListValues(builder.getRawValue("FD1"), item);
                                controller.onRowUpdated(builder, item);
                                controller.dispatchRowClick(builder);
                                controller.refreshRowVisibility();
                            }


                        }
                    };

                    DataNode extra = controller.getRowFooter(builder);
                    if (isIgnored) {
                        // Ignored rows always open the picker with the flag true and enabled.
                        // Other rows pass supportsInput as the flag.
                        showPickerDialog("请选择"+builder.getValueOrEmpty("T"), parentData, extra, pickListener);
                    } else {
                        showPickerDialogWithMode("请选择"+builder.getValueOrEmpty("T"), parentData, extra, supportsInput, pickListener);
                    }
                }
            }
        });

    }

    /**
     * show multi select dialog
     *
     * @param title    the title
     * @param listener the listener to handle results
     */
    public void showSelectDialog(final String title, DataNode extra, final RemoteFilterMenu.RemoteMultiSelectListener listener) {
        // Passes false as the final RemoteFilterMenu constructor flag, where the single pickers
        // pass true or supportsInput. There is no parent item here.
        RemoteFilterMenu dialog = new RemoteFilterMenu(context, controller.getMainActivity().getContentLayout(), title, dataRecord, false);
        dialog.setMultiSelectListener(listener);
        dialog.setExtraParams(extra);
        dialog.show();
    }

    /**
     * Differs from showPickerDialogWithMode only in the fixed true flag and the extra
     * setEnabled(true) call.
     */
    public void showPickerDialog(final String title, DataNode parentData, DataNode extra, final RemoteFilterMenu.OnItemPickedListener listener) {
        RemoteFilterMenu dialog = new RemoteFilterMenu(context, controller.getMainActivity().getContentLayout(), title, dataRecord, true);
        dialog.setPickListener(listener);
        dialog.setParentItem(parentData);
        dialog.setExtraParams(extra);
        dialog.setEnabled(true);
        dialog.show();
    }
    public void showPickerDialogWithMode(final String title, DataNode parentData, DataNode extra, boolean supportsInput, final RemoteFilterMenu.OnItemPickedListener listener) {
        RemoteFilterMenu dialog = new RemoteFilterMenu(context, controller.getMainActivity().getContentLayout(), title, dataRecord, supportsInput);
        dialog.setPickListener(listener);
        dialog.setParentItem(parentData);
        dialog.setExtraParams(extra);
        dialog.show();
    }

    /**
     * Must copy dataRecord back into the row's widgets. The select listener calls it on dependent
     * rows right after clearing their values.
     */
    public abstract void refreshView();

    public abstract boolean requestInputFocus();

    /**
     * The leading space keeps the label text off the widget before it.
     */
    protected void addLabel(String title) {
        TextView label = new TextView(context);
        label.setText(" " + title);
        label.setTextSize(14);
        contentLayout.addView(label);
    }

    /**
     * The title text comes from T and turns red when IM is checked. Because the title is added
     * first to a horizontal strip, any widget a subclass adds appears to its right.
     */
    protected void buildTitledLayout() {
        titleView = new TextView(context);
        titleView.setTextSize(14);
        titleView.setGravity(Gravity.RIGHT);
        titleView.setText(dataRecord.getRawValue("T"));
        setRowTitleColor(dataRecord.isChecked("IM"));


        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);
        contentLayout.addView(titleView, labelLayoutParams);
        contentLayout.setMinimumHeight(minRowHeight);
        contentLayout.setPadding(hPadding, vPadding, hPadding, vPadding);

        super.addView(contentLayout, matchWrapParams);
        addDivider();
    }

    /**
     * Vertical, unpadded and without a title. titleView stays null here, so setRowTitleColor must
     * not be called on such rows.
     */
    protected void buildPlainLayout() {
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setMinimumHeight(minRowHeight);

        super.addView(contentLayout, matchWrapParams);
        addDivider();
    }

    public DataNode getDataRecord() {
        return dataRecord;
    }

    public String getFieldType() {
        return dataRecord.getRawValue("FT");
    }

    /**
     * 获取字段
     */
    public String getMyKey() {
        // FD1 is the field key; the shown subclasses also use it as the output key in setValues.
        return dataRecord.getRawValue("FD1");
    }

    /**
     * Goes between the two boxes of a range row. The first box writes V1 and the second writes V2,
     * as the paired listener methods do.
     */
    protected void addRangeSeparator() {
        TextView label = new TextView(context);
        label.setText(" - ");
        label.setTextSize(14);
        contentLayout.addView(label);
    }

    /**
     * Checked stores "1" and labels the box "是"; unchecked stores "0" and labels it "否". Row
     * visibility is recomputed only when the row's FR flag is set.
     */
    protected void setActiveClickListener(final CheckBox active) {
        active.setTag(dataRecord);
        active.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkbox = (CheckBox) v;
                DataNode data = (DataNode) v.getTag();
                if (checkbox.isChecked()) {
                    checkbox.setText("是");
                    data.putValue("V1", "1");
                } else {
                    checkbox.setText("否");
                    data.putValue("V1", "0");
                }
                controller.putFieldValue(data, data.getRawValue("V1"));

                if (data.isChecked("FR")) {
                    controller.refreshRowVisibility();
                }
            }
        });
    }

    /**
     * Like setActiveClickListener but leaves the box text alone. It also calls onRowToggled with
     * the new state before the value is stored.
     */
    protected void setCheckBoxClickListener(final CheckBox active) {
        active.setTag(dataRecord);
        active.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkbox = (CheckBox) v;
                DataNode data = (DataNode) v.getTag();
                if (checkbox.isChecked()) {
                    data.putValue("V1", "1");
                } else {
                    data.putValue("V1", "0");
                }
                controller.onRowToggled(data, checkbox.isChecked());
                controller.putFieldValue(data, data.getRawValue("V1"));
                if (data.isChecked("FR")) {
                    controller.refreshRowVisibility();
                }

            }
        });
    }

    /**
     * Listeners that read the view tag keep the record that was current when they were installed.
     * The text watchers read this field at edit time, so they follow the new record. The widgets
     * are not refreshed here.
     */
    protected void setDataRecord(DataNode dataRecord) {
        this.dataRecord = dataRecord;
    }

    /**
     * Hides the keyboard first, so context must be an Activity. The view's hint must be set, since
     * getHint().toString() is called on it. The current text is passed as the starting date.
     */
    protected void setDateListener(final TextView textView) {
        textView.setTag(dataRecord);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodUtils.hideKeyboard((Activity) context);

                final DataNode row = (DataNode) v.getTag();
                lastClickedView = (TextView) v;
                final TextView textView = (TextView) v;
                controller.data = row;

                DateUtils.pickDate(v, textView.getHint().toString(), textView.getText().toString().trim(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // Starts from now and replaces the year, month and day. DatePicker and
                        // Calendar both count months from 0, so March arrives as 2 and passes
                        // straight through. V1 stores the formatted text, not a raw date.
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DAY_OF_MONTH, day);
                        textView.setText(DateUtils.formatDate(c.getTime()));
                        row.putValue("V1", textView.getText().toString());
                        controller.dispatchRowClick(row);
                        controller.refreshRowVisibility();
                    }
                });
            }

        });
    }

    /**
     * Same as setDateListener but stores the end date of a range in V2.
     */
    protected void setDateListener2(final TextView textView) {
        textView.setTag(dataRecord);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodUtils.hideKeyboard((Activity) context);

                final DataNode row = (DataNode) v.getTag();
                lastClickedView = (TextView) v;
                final TextView textView = (TextView) v;
                controller.data = row;

                DateUtils.pickDate(v, textView.getHint().toString(), textView.getText().toString().trim(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DAY_OF_MONTH, day);
                        textView.setText(DateUtils.formatDate(c.getTime()));
                        row.putValue("V2", textView.getText().toString());
                        controller.dispatchRowClick(row);
                        controller.refreshRowVisibility();
                    }
                });
            }

        });
    }

    /**
     * Requires titleView, so it works only on titled rows.
     */
    public void setRowTitleColor(boolean isRedColor) {
        titleView.setTextColor(titleColors[isRedColor ? 1 : 0]);
    }

    /**
     * On each toggle, rebuilds both lists from the whole selected array. Index i of selected must
     * match items.get(i).
     */
    protected void setSelectMultiClickListener(final TextView textView) {
        contentLayout.setTag(dataRecord);
        contentLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final DataNode builder = (DataNode) v.getTag();
                controller.data = builder;
                DataNode extra = controller.getRowFooter(builder);
                showSelectDialog("请选择" + builder.getValueOrEmpty("T"), extra, new RemoteFilterMenu.RemoteMultiSelectListener() {
                    @Override
                    public void onSelectionChanged(boolean[] selected, List<DataNode> items, int position, boolean state) {
                        StringBuilder result = new StringBuilder();
                        StringBuilder resultIds = new StringBuilder();
                        // Example: selected {true, false, true} over names A, B, C builds ",A,C".
                        // Stripping the first character then gives "A,C". With nothing selected,
                        // V1 and V2 become empty strings.
                        for (int index = 0; index < selected.length; index++) {
                            if (selected[index]) {
                                result.append(",").append(items.get(index).getRawValue("Name"));
                                resultIds.append(",").append(items.get(index).getRawValue("Value"));
                            }
                        }
                        if (result.length() > 0) {
                            result = new StringBuilder(result.substring(1));
                        }
                        if (resultIds.length() > 0) {
                            resultIds = new StringBuilder(resultIds.substring(1));
                        }
                        textView.setText(result.toString());

                        builder.putValue("V1", resultIds.toString());
                        builder.putValue("V2", result.toString());
                        // Only row visibility is updated; putFieldValue and dispatchRowClick are
                        // not called here.
                        controller.refreshRowVisibility();
                    }
                });
            }

        });
    }

    /**
     * Adds a text watcher: each edit writes V1 and dispatches
     * the row.
     */
    protected void setTextChangeListener(EditText et) {
        // The watcher also fires on setText from code. A refreshView that sets the text therefore
        // writes V1 again and dispatches the row.
        et.setTag(dataRecord);
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                dataRecord.putValue("V1", s.toString());
                controller.dispatchRowClick(dataRecord);

            }
        });
        et.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The condition is true only on ACTION_UP, so the row becomes current when the
                // finger lifts. Returning false lets the EditText still handle the touch for focus
                // and cursor placement.
                if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() == MotionEvent.ACTION_UP) {
                    controller.data = dataRecord;
                }
                return false;
            }

        });
    }

    /**
     * Same as setTextChangeListener but writes V2, for the second box of a pair.
     */
    protected void setTextChangeListener2(EditText et) {
        // Pairs with setTextChangeListener for the second box of a range, storing into V2.
        et.setTag(dataRecord);
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                dataRecord.putValue("V2", s.toString());
                controller.dispatchRowClick(dataRecord);

            }
        });
        et.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() == MotionEvent.ACTION_UP) {
                    controller.data = dataRecord;
                }
                return false;
            }

        });
    }

    /**
     * Unlike the date listeners, this passes no hint and does not dispatch the click. It stores
     * into V2.
     */
    protected void setTimeListener(final TextView textView) {
        textView.setTag(dataRecord);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodUtils.hideKeyboard((Activity) context);

                final DataNode row = (DataNode) v.getTag();
                lastClickedView = (TextView) v;
                final TextView textView = (TextView) v;
                controller.data = row;

                DateUtils.pickTime(v, textView.getText().toString().trim(), new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // Starts from now, sets the picked hour and minute, and zeroes the seconds
                        // before formatting. The date part is today's but is not shown.
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.HOUR_OF_DAY, hour);
                        c.set(Calendar.MINUTE, minute);
                        c.set(Calendar.SECOND, 0);
                        textView.setText(DateUtils.formatTime(c.getTime()));
                        row.putValue("V2", textView.getText().toString());
                        controller.refreshRowVisibility();
                    }
                });

            }

        });
    }

    /**
     * Writes the row's current value into params, under FD1 in the shown subclasses.
     */
    public abstract void setValues(DataNode params);

}
