/*
 * Provides the abstract base for dynamic form rows: a vertical LinearLayout bound to one DataNode
 * record and to the DynamicFormAdapter that hosts it. The constructor builds either a horizontal
 * title-plus-content row or a vertical content-only row, then adds a divider unless "hl" is
 * checked. Subclasses add their widgets to contentLayout and attach one of the listener helpers.
 * Each helper tags its view with the record and, on user action, sets host.selectedRecord, writes
 * "v1"/"v2", and calls back into the host or opens a date popup or pull-down picker menu. All
 * LayoutParams are static, so every row shares the same instances.
 */
package com.cyrotor.bagencyold.old.field;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePopupWindow;
import com.cyrotor.bagencyold.old.dial.BaseFragment;
import com.cyrotor.bagencyold.old.dial.ColorPalette;
import com.cyrotor.bagencyold.old.pulldown.PullSearchListMenu;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.util.ContextUtils;
import com.alvafen.util.DateUtil;
import com.alvafen.util.ScreenUtil;

import java.util.Date;

public abstract class FormRow extends LinearLayout {

    /**
     * Converted from dp once, when the class loads; both paddings reuse this same value.
     */
    public static int smallSpacing = ScreenUtil.dpToPx(8);
    public static int horizontalPadding = smallSpacing;
    public static int verticalPadding = smallSpacing;

    public static int minRowHeight = ScreenUtil.dpToPx(40);
    protected static final int hintColor = ColorPalette.BG_GRAY_SOFT;
    protected static final int hintTextColor = ColorPalette.GRAY_STEEL;

    /**
     * Index 0 colours unmarked titles and index 1 marked ones; setRowTitleColor picks by the flag.
     */
    protected static final int[] rowTitleColors = new int[]{ColorPalette.CYAN_LIGHT, ColorPalette.CORAL};

    protected Context context;
    protected TextView titleView;
    protected LinearLayout contentLayout;
    protected DynamicFormAdapter host;
    protected DataNode dataRecord;
    protected View pickedView;

    /**
     * This LayoutParams object, like the others below, is a single static instance shared by every
     * row, so changing a field on it affects all rows that use it.
     */
    protected static final LinearLayout.LayoutParams titleParams = ScreenUtil.LayoutParamsHelper.linearParams(
            ScreenUtil.dpToPx(84), LayoutParams.WRAP_CONTENT);
    protected static final LinearLayout.LayoutParams valueParams = ScreenUtil.LayoutParamsHelper.linearWeighted(
            0, LayoutParams.WRAP_CONTENT, 1);
    protected static final LinearLayout.LayoutParams wrapParams = ScreenUtil.LayoutParamsHelper.linearWrapMatch();
    protected static final LinearLayout.LayoutParams fullWidthParams = ScreenUtil.LayoutParamsHelper.linearMatchWrap();
    protected static final LinearLayout.LayoutParams matchFillParams = ScreenUtil.LayoutParamsHelper.linearMatchFill();
    protected static final LinearLayout.LayoutParams wrapWrapParams = ScreenUtil.LayoutParamsHelper.linearWrapWrap();
    protected static final LinearLayout.LayoutParams weightParams = ScreenUtil.LayoutParamsHelper.linearWeighted(
            0, LayoutParams.WRAP_CONTENT, 1);
    protected static final LinearLayout.LayoutParams weightedWrapParams = ScreenUtil.LayoutParamsHelper.linearWeighted(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
    protected static final LinearLayout.LayoutParams dividerParams = ScreenUtil.LayoutParamsHelper.linearParams(
            LayoutParams.MATCH_PARENT, ScreenUtil.Dimens.dimenMedium);
    public static final int dividerColor;
    static {
        titleParams.rightMargin = horizontalPadding;
        valueParams.rightMargin = horizontalPadding;
        dividerColor = ColorPalette.BG_GRAY_LIGHT;
    }

    /**
     * Requires the view to be an EditText tagged with a DataNode. On both gaining and losing focus
     * it copies the current text into that record's "v1".
     */
    protected static final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            EditText editText = (EditText) view;

            DataNode dataRecord = (DataNode) view.getTag();
            dataRecord.putValue("v1", editText.getText().toString());
        }
    };

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so either yields the default prompt; any
     * other text is returned unchanged. The three helpers below follow the same rule.
     */
    public static final String orSelectHint(String raw) {
        return TextUtils.isEmpty(raw) ? "请选择" : raw;
    }

    public static final String orSelectDateHint(String raw) {
        return TextUtils.isEmpty(raw) ? "请选择日期" : raw;
    }

    public static final String orSelectDateTimeHint(String raw) {
        return TextUtils.isEmpty(raw) ? "请选择日期与时间" : raw;
    }

    public static final String orInputHint(String raw) {
        return TextUtils.isEmpty(raw) ? "请输入" : raw;
    }

    public FormRow(DynamicFormAdapter host, DataNode dataRecord) {
        this(host, dataRecord, true);
    }

    /**
     * Both build methods assign contentLayout, and the background reset after the branch depends
     * on that. The build methods run from this constructor, before any subclass constructor body,
     * so subclasses add their widgets afterwards (see EditTextRow).
     */
    public FormRow(DynamicFormAdapter host, DataNode dataRecord, boolean builWithTitle) {
        super(host.context);
        this.host = host;
        this.context = host.context;
        this.dataRecord = dataRecord;
        setOrientation(LinearLayout.VERTICAL);
        if (builWithTitle) {
            buildWithTitle();
        } else {
            buildWithoutTitle();
        }
        contentLayout.setBackgroundResource(0);
    }

    private void addDivider() {
        // A checked "hl" suppresses the divider line under the row.
        if(!dataRecord.isChecked("hl")) {
            View divider = new View(context);
            divider.setBackgroundColor(dividerColor);
            addView(divider, dividerParams);
        }

    }

    /**
     * The click reads the record back from the view tag, marks it as the host's selected record,
     * and opens the pull-down picker for it and its related record.
     */
    protected void setImageClickListener(ImageView image, boolean isDate) {
        // 图片点击事件
        image.setTag(dataRecord);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataNode source = (DataNode) view.getTag();
                host.selectedRecord = source;
                // host.findRelated supplies the second record that showDraneRen passes to
                // host.createPicker.
                DataNode target = host.findRelated(source);
                showDraneRen(source, target);
            }
        });
    }

    /* 伸缩布局监听 */
    protected void setTextClickListener(final TextView text, boolean isDate) {
        contentLayout.setTag(dataRecord);
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView textView = text;
                DataNode source = (DataNode) view.getTag();
                host.selectedRecord = source;
                DataNode target = host.findRelated(source);
                showDraneRen(source, target);
            }
        });
    }

    /* 伸缩布局弹出 */
    protected void setTextPopupListener(final TextView text, boolean isDate) {
        contentLayout.setTag(dataRecord);
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView textView = text;
                DataNode source = (DataNode) view.getTag();
                host.selectedRecord = source;
                DataNode target = host.findRelated(source);
                showDraneRen(source, target);
            }
        });
    }
    /* 时间日期滚轮监听 */
    protected void setDatePickerListener(final TextView textView, final boolean savePrimary) {
        ContextUtils.getActivity(context);
        textView.setTag(dataRecord);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final DataNode source = (DataNode) view.getTag();
                final TextView picked = (TextView) view;
                pickedView = picked;
                host.selectedRecord = source;
                final Date startDate = picked.length() == 0 ? DateUtil.getNow() : DateUtil.parseDate(picked.getText().toString());
                TimePopupWindow timePickerView = new TimePopupWindow(context, TimePopupWindow.Type.YEAR_MONTH_DAY);
                timePickerView.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date) {
                        // The formatted text is written to the view first, and the field is then
                        // filled from that same text, so view and record hold identical strings.
                        picked.setText(DateUtil.formatDate(date));
                        if (savePrimary) {
                            source.putValue("v1", picked.getText().toString());
                        } else {
                            source.putValue("v2", picked.getText().toString());
                        }
                        host.onItemChanged(source);
                        host.updateVisibility();
                    }
                });
                timePickerView.showAtLocation(view, Gravity.BOTTOM, 0, 0, startDate);
            }
        });
        // A long press clears the view and the chosen field but calls no host method, unlike a
        // date pick.
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                DataNode source = (DataNode) view.getTag();
                TextView textView = (TextView) view;
                textView.setText("");
                if (savePrimary) {
                    source.putValue("v1", "");
                } else {
                    source.putValue("v2", "");
                }
                // Returning true consumes the long press, so releasing the finger does not also
                // fire the click that opens the picker.
                return true;
            }
        });
    }



    /**
     * The title comes from "dn" and its colour from the "mf" flag; it sits at a fixed 84dp width
     * before the subclass's widgets in the horizontal content row.
     */
    protected void buildWithTitle() {
        titleView = new TextView(context);
        titleView.setTextSize(14);
        titleView.setGravity(Gravity.RIGHT);
        titleView.setText(dataRecord.getRawValue("dn"));
        setRowTitleColor(dataRecord.isChecked("mf"));

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);
        contentLayout.addView(titleView, titleParams);
        contentLayout.setMinimumHeight(minRowHeight);
        contentLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        // super.addView is called explicitly so the content row goes into this vertical
        // LinearLayout ahead of the divider.
        super.addView(contentLayout, fullWidthParams);
        addDivider();
    }

    /**
     * With no title, titleView stays null, so setRowTitleColor and setMarkedFlag only change the
     * record. The content is vertical and gets no padding.
     */
    protected void buildWithoutTitle() {
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setMinimumHeight(minRowHeight);
        super.addView(contentLayout, fullWidthParams);
        addDivider();
    }

    public void setRowTitleColor(boolean marked) {
        if (titleView != null) {
            titleView.setTextColor(rowTitleColors[marked ? 1 : 0]);
        }
    }

    protected void addTextLabel(String label) {
        TextView textView = new TextView(context);
        textView.setText(" " + label);
        textView.setTextSize(14);
        contentLayout.addView(textView);
    }

    protected void addSeparatorLabel() {
        TextView textView = new TextView(context);
        textView.setText(" - ");
        textView.setTextSize(14);
        contentLayout.addView(textView);
    }

    protected void setActiveClickListener(CheckBox switcher) {
        switcher.setTag(dataRecord);
        // Checked stores "1" with the label 是, unchecked stores "0" with 否. The value is then
        // passed to host.saveValue, and visibility is recomputed only when the record has "fr"
        // checked.
        switcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox switcher = (CheckBox) view;
                DataNode source = (DataNode) view.getTag();
                if (switcher.isChecked()) {
                    switcher.setText("是");
                    source.putValue("v1", "1");
                } else {
                    switcher.setText("否");
                    source.putValue("v1", "0");
                }
                host.saveValue(source, source.getRawValue("v1"));
                if (source.isChecked("fr")) {
                    host.updateVisibility();
                }
            }
        });
    }

    /**
     * This click only sets host.selectedRecord and calls host.findRelated; unlike
     * setTextClickListener, it opens no picker.
     */
    protected void setSelectMultiClickListener(final TextView textView) {
        contentLayout.setTag(dataRecord);
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView selectedText = textView;
                DataNode source = (DataNode) view.getTag();
                host.selectedRecord = source;
                host.findRelated(source);
            }
        });
    }

    /**
     * 可输入编辑框监听
     *
     * @param editText 单列编辑框
     */
    protected void setTextChangeListener(EditText editText) {
        editText.setTag(dataRecord);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                dataRecord.putValue("v1", s.toString());
                host.refreshOnce(dataRecord);

            }
        });
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The record is selected on finger release. Returning false lets the EditText
                    // still handle the touch for focus and cursor placement.
                    host.selectedRecord = dataRecord;
                }

                return false;
            }
        });

    }

    /**
     * 可输入编辑框监听
     *
     * @param editText 双列编辑框
     */
    protected void setTextChangeListener2(EditText editText) {
        editText.setTag(dataRecord);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                dataRecord.putValue("v2", s.toString());
                host.refreshOnce(dataRecord);
            }
        });
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    host.selectedRecord = dataRecord;
                }

                return false;
            }
        });
    }

    /**
     * 日期时间选择滚轮监听
     *
     * @param textView  选择内容保存
     */
    protected void setDateTimeListener(final TextView textView) {
        ContextUtils.getActivity(context);
        textView.setTag(dataRecord);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final DataNode source = (DataNode) view.getTag();
                final TextView picked = (TextView) view;
                pickedView = picked;
                host.selectedRecord = source;
                final Date startDate = picked.length() == 0 ? DateUtil.getNow() : DateUtil.parseMinute(picked.getText().toString());
                TimePopupWindow timePickerView = new TimePopupWindow(context, TimePopupWindow.Type.ALL);
                timePickerView.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date) {
                        picked.setText(DateUtil.formatMinute(date));
                        source.putValue("v1", DateUtil.formatDate(date));
                        source.putValue("v2", DateUtil.formatTime(date));
                        host.onItemChanged(source);
                        host.updateVisibility();
                    }
                });
                timePickerView.showAtLocation(view, Gravity.BOTTOM, 0, 0, startDate);

            }
        });
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                DataNode source = (DataNode) view.getTag();
                TextView textView = (TextView) view;
                textView.setText("");
                source.putValue("v1", "");
                source.putValue("v2", "");
                return true;
            }
        });
    }


    /**
     * Subclasses reload their widget from the record here; EditTextRow resets its text from "v1".
     */
    public abstract void refreshValue();

    public abstract boolean requestInputFocus();

    protected void setDataRecord(DataNode dataRecord) {
        this.dataRecord = dataRecord;
    }

    public LinearLayout getContentLayout() {
        return contentLayout;
    }

    public DataNode getDataRecord() {
        return dataRecord;
    }

    public String getField1() {
        return dataRecord.getRawValue("fd1");
    }

    public String getField2() {
        return dataRecord.getRawValue("fd2");
    }

    /**
     * This returns the same "fd1" value as getField1.
     */
    public String getMyKey() {
        return dataRecord.getRawValue("fd1");
    }

    public String getValue1() {
        return dataRecord.getRawValue("v1");
    }

    public String getValue2() {
        return dataRecord.getRawValue("v2");
    }

    public String getFieldType() {
        return dataRecord.getRawValue("dt");
    }

    /**
     * Writes "1" or "0" to the same "mf" key that buildWithTitle reads through isChecked, then
     * recolours the title to match.
     */
    public void setMarkedFlag(boolean marked) {
        dataRecord.putValue("mf", marked ? "1" : "0");
        this.setRowTitleColor(marked);
    }

    /**
     * host.host must be a BaseFragment, or the cast throws ClassCastException. The menu is
     * anchored to that fragment's view and filled with host.createPicker(source, target).
     */
    public void showDraneRen(DataNode source, DataNode target) {
        ContextUtils.getActivity(context);
        PullSearchListMenu draneRen = new PullSearchListMenu(context, ((BaseFragment) host.host).getDraneRenView(),
                host.createPicker(source, target));
        draneRen.show();
    }

}
