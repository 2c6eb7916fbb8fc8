/*
 * Builds a two-column form inside a given LinearLayout: each row is a TableRow holding a
 * right-aligned title and a value cell whose widgets depend on a type code. The widget, or the
 * whole cell for date-and-time, start-and-end and range cells, is stored under the caller's key.
 * The constructor measures dimensions and creates the table, so rows are added after it, and the
 * order of keys sets the order in which rows are validated. fillValues pushes a DataNode into the
 * widgets, collectValues reads them back into formData with required and range-order checks, and
 * buildFormData reads them without checks. Two-part cells are read and written as two values
 * joined by one space, and a range row stores its upper value under a second key taken from
 * rangePairs.
 */
package com.cyrotor.other.form;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseFragment;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.MyScrollView;
import com.cyrotor.cces.view.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ItemFormBuilder {
    /**
     * Label colors chosen by the required flag: index 0 for optional rows, index 1 for required
     * ones.
     */
    public static final int[] textColors = new int[]{Color.parseColor("#7d7d7d"), Color.parseColor("#ff0000")};
    /**
     * Row backgrounds alternate through the low bit of rowIndex, so rows 0, 1 and 2 get entries 0,
     * 1 and 0.
     */
    public static final int[] rowBackgrounds = new int[]{R.drawable.my_bg_row_item, R.drawable.my_bg_row_item_2};
    public static final int[] cellBackgrounds = new int[]{R.drawable.my_bg_row_item, R.drawable.my_bg_row_item};
    // Minimum key of a numeric range mapped to its maximum key
    public static final HashMap<String, String> rangePairs = new HashMap<>();
    // All keys that belong to a numeric range
    public static final HashMap<String, Void> rangeKeys = new HashMap<>();
    /**
     * Built once in the static block and shared by every view they are passed to, in every
     * builder, so a change to one, such as the margin initDimensions writes into labelWrapParams,
     * reaches all of them.
     */
    public static final LinearLayout.LayoutParams wrapParams;
    public static final LinearLayout.LayoutParams labelWrapParams;
    public static final LinearLayout.LayoutParams matchWidthParams;
    public static final LinearLayout.LayoutParams weightedParams;
    protected Context context;
    /**
     * Maps each row key to the view read and written for it: the single widget for most types, or
     * the whole cell LinearLayout for date-and-time, start-and-end and range cells.
     */
    protected HashMap<Object, View> values;
    /**
     * Required flag per key, filled with each row; collectValues unboxes it for every key in keys,
     * so every key there needs a flag.
     */
    protected HashMap<Object, Boolean> requiredFlags;
    /**
     * Row keys in the order rows were added; collectValues validates in this order. A key added
     * twice appears twice here, while values keeps only the later view.
     */
    protected ArrayList<Object> keys;
    protected TableRow.LayoutParams labelParams;
    protected TableRow.LayoutParams valueParams;
    /**
     * Sizes resolved in initDimensions; they stay zero until it runs.
     */
    protected int minRowHeight;
    protected int tinyPadding;
    protected int padding;
    /**
     * Result of the last collectValues call: null before the first call and after any call that
     * fails validation.
     */
    protected DataNode formData;
    /**
     * Called after checkBoxClick has switched the check box label, with the check box as argument.
     */
    protected View.OnClickListener onCheckChanged;
    protected View.OnClickListener onTextClick;
    /**
     * Row-click callbacks for types 3, 4 and 8, reached through the relay listeners below, which
     * pass the row's inner_text child instead of the row.
     */
    protected View.OnClickListener onPrimaryClick;
    protected View.OnClickListener onSecondaryClick;
    /**
     * Set only when the container's parent is a ScrollView; while it is null, scrollToView does
     * nothing.
     */
    protected MyScrollView scrollView;
    protected LinearLayout container;
    protected TableLayout table;
    protected BaseFragment host;
    protected LayoutInflater inflater;
    /**
     * Number of rows added so far; its low bit picks the row background.
     */
    protected int rowIndex;
    /**
     * Sets the label to the str_yes or str_no string to match the new checked state, then forwards
     * the same click.
     */
    private View.OnClickListener checkBoxClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckBox cb = (CheckBox) v;
            if (cb.isChecked()) {
                cb.setText(getStringRes(R.string.str_yes));
            } else {
                cb.setText(getStringRes(R.string.str_no));
            }
            if (onCheckChanged != null) {
                onCheckChanged.onClick(v);
            }
        }
    };
    /**
     * Opens the shared date picker for the clicked text view; the time listener below does the
     * same with a time picker.
     */
    private View.OnClickListener pickDateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DateUtils.showDatePicker(v);
        }
    };
    private View.OnClickListener pickTimeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DateUtils.showTimePicker(v);
        }
    };
    /**
     * Used by the clear icon of a start-and-end date cell. Its parent is that cell, where child 0
     * is the start date, child 1 the " - " separator and child 2 the end date.
     */
    private View.OnClickListener clearRangeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LinearLayout parent = (LinearLayout) v.getParent();
            TextView tvStart = (TextView) parent.getChildAt(0);
            tvStart.setText("");
            TextView tvEnd = (TextView) parent.getChildAt(2);
            tvEnd.setText("");
        }
    };
    /**
     * Set on the whole TableRow, so a click anywhere on the row reaches onPrimaryClick with the
     * row's inner_text child as argument.
     */
    private View.OnClickListener relayPrimaryClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onPrimaryClick != null) {
                onPrimaryClick.onClick(v.findViewById(R.id.inner_text));
            }
        }
    };
    /**
     * Same relay as above for type 4 rows and the secondary listener.
     */
    private View.OnClickListener relaySecondaryClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onSecondaryClick != null) {
                onSecondaryClick.onClick(v.findViewById(R.id.inner_text));
            }
        }
    };
    /**
     * Same relay for type 8 rows and onTextClick.
     */
    private View.OnClickListener relayTextClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onTextClick != null) {
                onTextClick.onClick(v.findViewById(R.id.inner_text));
            }
        }
    };

    /**
     * Takes the context and inflater from the host fragment, then measures dimensions and appends
     * an empty table to the container; rows can only be added after this.
     */
    public ItemFormBuilder(BaseFragment host, LinearLayout container) {
        this.host = host;
        context = host.context;
        this.container = container;
        values = new HashMap<>();
        requiredFlags = new HashMap<>();
        keys = new ArrayList<>();
        inflater = this.host.getLayoutInflater();
        // Only ScrollView is checked here, but the parent is then cast to MyScrollView, which
        // provides stopAndScrollTo.
        if (this.container.getParent() instanceof ScrollView) {
            scrollView = (MyScrollView) container.getParent();
        }
        initDimensions();
        createTable();
    }

    // dataType: 1 numeric input, 2 text input, 3/4 selectable text, 5 date, 6 date and time,
    // 7 check box, 8 clickable text, 9 start and end date, anything else plain text
    private LinearLayout buildCell(TableRow tr, String dataType, String json, Object key, String hint) {
        // The returned layout becomes the row's second column in addItemRow; each branch fills it
        // and registers the view to read later in values under key.
        LinearLayout cellContent = new LinearLayout(context);
        // Types 1 and 2 differ only in the number input type; both EditTexts are handed to
        // host.addEditListItem.
        if ("1".equals(dataType)) {
            EditText et = new EditText(context);
            et.setText(json);
            et.setHint(hint);
            et.setTextSize(14);
            et.setGravity(Gravity.TOP);
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
            et.setBackgroundResource(R.drawable.my_bg_edittext);
            cellContent.addView(et, matchWidthParams);
            host.addEditListItem(et);
            values.put(key, et);
        } else if ("2".equals(dataType)) {
            EditText et = new EditText(context);
            et.setText(json);
            et.setHint(hint);
            et.setTextSize(14);
            et.setGravity(Gravity.TOP);
            et.setBackgroundResource(R.drawable.my_bg_edittext);
            cellContent.addView(et, matchWidthParams);
            host.addEditListItem(et);
            values.put(key, et);
        } else if ("3".equals(dataType)) {
            TextView tv = new TextView(context);
            tv.setText(json);
            tv.setHint(hint);
            tv.setBackgroundResource(R.drawable.my_list_item_bg_more);
            tv.setTag(key);
            cellContent.addView(tv, matchWidthParams);
            values.put(key, tv);
            tv.setId(R.id.inner_text);
            tr.setTag(key);
            tr.setOnClickListener(relayPrimaryClick);
        } else if ("4".equals(dataType)) {
            TextView tv = new TextView(context);
            tv.setText(json);
            tv.setHint(hint);
            tv.setBackgroundResource(R.drawable.my_list_item_bg_more);
            tv.setTag(key);
            cellContent.addView(tv, matchWidthParams);
            values.put(key, tv);
            tv.setId(R.id.inner_text);
            tr.setTag(key);
            tr.setOnClickListener(relaySecondaryClick);
        } else if ("5".equals(dataType)) {
            TextView tv = new TextView(context);
            tv.setText(json);
            tv.setHint(getStringRes(R.string.hint_select_date));
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(14);
            tv.setOnClickListener(pickDateClick);
            tv.setBackgroundResource(R.drawable.my_bg_edittext);
            cellContent.addView(tv, wrapParams);
            values.put(key, tv);
        } else if ("6".equals(dataType)) {
            // Type 6 turns null into an empty value. A value is split only when its first space
            // comes after index 0, so "x y" shows date x and time y, while " y" or a value with no
            // space leaves both parts empty.
            if (json == null) {
                json = "";
            }
            String[] pair = json.indexOf(" ") > 0 ? json.split(" ") : new String[]{"", ""};
            TextView tv = new TextView(context);
            tv.setHint(getStringRes(R.string.hint_select_date));
            tv.setText(pair[0]);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(14);
            tv.setOnClickListener(pickDateClick);
            tv.setBackgroundResource(R.drawable.my_bg_edittext);
            cellContent.addView(tv, wrapParams);
            tv = new TextView(context);
            tv.setHint(getStringRes(R.string.hint_select_time));
            tv.setText(pair[1]);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(14);
            tv.setOnClickListener(pickTimeClick);
            tv.setBackgroundResource(R.drawable.my_bg_edittext);
            // The time view uses labelWrapParams, whose left margin set in initDimensions keeps it
            // apart from the date.
            cellContent.addView(tv, labelWrapParams);
            // The whole cell is registered, so the readers handle it as a two-part value in
            // children 0 and 1.
            values.put(key, cellContent);
        } else if ("7".equals(dataType)) {
            CheckBox cb = new CheckBox(context);
            cb.setTextSize(14);
            cb.setText(getStringRes(R.string.str_no));
            cb.setTag(key);
            cb.setOnClickListener(checkBoxClick);
            cellContent.addView(cb, wrapParams);
            values.put(key, cb);
        } else if ("8".equals(dataType)) {
            TextView tv = new TextView(context);
            tv.setText(json);
            tv.setTextSize(14);
            tv.setBackgroundResource(R.drawable.my_list_item_bg_more);
            tr.setOnClickListener(relayTextClick);
            cellContent.addView(tv, matchWidthParams);
            values.put(key, tv);
        } else if ("9".equals(dataType)) {
            if (json == null) {
                json = "";
            }
            // A value whose only space is at index 0 gives an empty start date and keeps the end date.
            String[] pair = json.indexOf(" ") >= 0 ? json.split(" ", -1) : new String[]{"", ""};
            TextView tv = new TextView(context);
            tv.setHint(getStringRes(R.string.hint_start_date));
            tv.setText(pair[0]);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(14);
            tv.setOnClickListener(pickDateClick);
            tv.setBackgroundResource(R.drawable.my_bg_edittext);
            cellContent.addView(tv, wrapParams);
            tv = new TextView(context);
            tv.setText(" - ");
            cellContent.addView(tv);
            tv = new TextView(context);
            tv.setHint(getStringRes(R.string.hint_end_date));
            tv.setText(pair[1]);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(14);
            tv.setOnClickListener(pickDateClick);
            tv.setBackgroundResource(R.drawable.my_bg_edittext);
            cellContent.addView(tv, wrapParams);
            // Padded with the row padding; a click empties both dates through clearRangeClick.
            ImageView iv = new ImageView(context);
            iv.setPadding(padding, padding, padding, padding);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageResource(R.drawable.ic_inner_dialog_cancel);
            iv.setOnClickListener(clearRangeClick);
            cellContent.addView(iv, wrapParams);
            values.put(key, cellContent);
        } else {
            TextView tv = new TextView(context);
            tv.setText(json);
            tv.setTextSize(14);
            tv.setTextSize(14);
            cellContent.addView(tv, wrapParams);
            values.put(key, tv);
        }
        return cellContent;
    }

    /**
     * Builds a titled row like addItemRow, but with an empty cell for the caller to fill. It
     * records nothing in keys, values or requiredFlags, so the caller has to.
     */
    private LinearLayout addLabelRow(String fieldTitle, boolean required) {
        TableRow tr = new TableRow(context);
        tr.setGravity(Gravity.CENTER_VERTICAL);
        TextView tv = new TextView(context);
        tv.setText(fieldTitle);
        if (required) {
            tv.setTextColor(textColors[1]);
        } else {
            tv.setTextColor(textColors[0]);
        }
        tv.setGravity(Gravity.RIGHT);
        tr.addView(tv, labelParams);
        tr.setMinimumHeight(minRowHeight);
        LinearLayout cellContent = new LinearLayout(context);
        cellContent.setPadding(tinyPadding, 0, 0, 0);
        tr.addView(cellContent, valueParams);
        tr.setPadding(padding, tinyPadding, padding, tinyPadding);
        // Post-increment: this row uses the old count's low bit.
        tr.setBackgroundResource(rowBackgrounds[rowIndex++ & 0x00000001]);
        table.addView(tr);
        return cellContent;
    }

    /**
     * Rows appear in call order; key goes into keys first and into requiredFlags last, and
     * collectValues needs both.
     */
    private void addItemRow(String dataType, String fieldTitle, String json, String hint, Object key, boolean required) {
        keys.add(key);
        TableRow tr = new TableRow(context);
        tr.setGravity(Gravity.CENTER_VERTICAL);
        TextView tv = new TextView(context);
        tv.setText(fieldTitle);
        if (required) {
            tv.setTextColor(textColors[1]);
        } else {
            tv.setTextColor(textColors[0]);
        }
        tv.setGravity(Gravity.RIGHT);
        tr.addView(tv, labelParams);
        tr.setMinimumHeight(minRowHeight);
        // buildCell gets the row itself so it can attach row-level click listeners for types 3, 4
        // and 8.
        LinearLayout cellContent = buildCell(tr, dataType, json, key, hint);
        cellContent.setPadding(tinyPadding, 0, 0, 0);
        tr.addView(cellContent, valueParams);
        tr.setPadding(padding, tinyPadding, padding, tinyPadding);
        tr.setBackgroundResource(rowBackgrounds[rowIndex++ & 0x00000001]);
        table.addView(tr);
        requiredFlags.put(key, required);
    }

    /**
     * True for the minimum and the maximum keys listed in the static block alike.
     */
    public static final boolean isRangeKey(String key) {
        return rangeKeys.containsKey(key);
    }

    /**
     * Returns null for any key that is not a range minimum, including the maximum keys themselves.
     */
    public static final String getRangeMaxKey(String startKey) {
        return rangePairs.get(startKey);
    }

    private String getStringRes(int id) {
        return context.getString(id);
    }

    /**
     * Must run before any row is built, since every row uses these sizes and types 6 and 9 use
     * padding and labelWrapParams.
     */
    private void initDimensions() {
        minRowHeight = ViewUtils.dimenSize(R.dimen.round_32);
        tinyPadding = ViewUtils.dimenSize(R.dimen.round_2);
        padding = ViewUtils.dimenSize(R.dimen.round_8);
        labelParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        valueParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        valueParams.weight = 1f;
        valueParams.leftMargin = ViewUtils.dimenSize(R.dimen.round_8);
        // Writes into the static shared params, so every builder sees the most recent padding.
        labelWrapParams.leftMargin = padding;
    }

    /**
     * Returns null for an unknown key; for composite cells it returns the cell layout, not a
     * single widget.
     */
    public View getView(Object key) {
        return values.get(key);
    }

    /**
     * Column 1, the value column, may shrink, so long values do not push the row past the
     * container width.
     */
    public void createTable() {
        table = new TableLayout(context);
        table.setColumnShrinkable(1, true);
        container.addView(table);
    }

    public void setSecondaryClickListener(View.OnClickListener listener) {
        onSecondaryClick = listener;
    }

    /**
     * Expects v to sit two levels below its TableRow (widget, cell, row). The target is the row's
     * top within the table plus the table's top within the container, e.g. a row at 200 in a table
     * at 40 scrolls to 240.
     */
    public void scrollToView(View v) {
        if (scrollView != null) {
            View row = (View) v.getParent().getParent();
            int deltaY = row.getTop() + ((View) row.getParent()).getTop();
            scrollView.stopAndScrollTo(0, deltaY);
        }
    }

    /**
     * A range cell holds EditTexts at children 0 and 2. For other composite cells a leading space
     * fills only the second part and a trailing space, or no space, fills only the first;
     * "2024-01-02 10:30" fills both.
     */
    public void fillValues(DataNode valueMap) {
        // Walks the HashMap, so cells are filled in no fixed order. Single widgets, check boxes
        // included, take the raw value as their text; for a check box this replaces the label and
        // leaves the checked state as it is.
        for (Map.Entry value : values.entrySet()) {
            if (value.getValue() instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) value.getValue();
                // Range cells take the minimum from the row's key and the maximum from its paired
                // key.
                if (isRangeKey(value.getKey().toString())) {
                    ((EditText) ll.getChildAt(0)).setText(valueMap.getRawValue(value.getKey().toString()));
                    ((EditText) ll.getChildAt(2)).setText(valueMap.getRawValue(getRangeMaxKey(value.getKey().toString())));
                } else {
                    // An empty value leaves the cell's current text untouched.
                    String sTxt = valueMap.getValueOrEmpty(value.getKey().toString());
                    if (sTxt.length() > 0) {
                        if (sTxt.startsWith(" ")) {
                            // More than two children means a start-and-end date cell, where child
                            // 1 is the separator.
                            if (ll.getChildCount() > 2) {
                                ((TextView) ll.getChildAt(2)).setText(sTxt.trim());
                            } else {
                                ((TextView) ll.getChildAt(1)).setText(sTxt.trim());
                            }
                        } else if (sTxt.endsWith(" ") || sTxt.indexOf(" ") < 0) {
                            ((TextView) ll.getChildAt(0)).setText(sTxt.trim());
                        } else {
                            // A value with one inner space splits into two parts.
                            String[] parts = sTxt.split(" ");
                            ((TextView) ll.getChildAt(0)).setText(parts[0]);
                            // Extra spaces give more parts, but only the first two are shown.
                            if (ll.getChildCount() > 2) {
                                ((TextView) ll.getChildAt(2)).setText(parts[1]);
                            } else {
                                ((TextView) ll.getChildAt(1)).setText(parts[1]);
                            }
                        }
                    }
                }
            } else {
                ((TextView) value.getValue()).setText(valueMap.getRawValue(value.getKey().toString()));
            }
        }
    }

    /**
     * Only EditText rows (types 1 and 2) are changed; composite cells, other views and unknown
     * keys are ignored.
     */
    public void setMinLines(Object key, int minLines) {
        View view = values.get(key);
        if (view instanceof EditText) {
            ((EditText) view).setMinLines(minLines);
        }
    }

    /**
     * Plain rows are never required, so collectValues stores their trimmed text without a check.
     */
    public void addPlainRow(String rowTitle, String text, Object key) {
        addItemRow("", rowTitle, text, "", key, false);
    }

    /**
     * The date row always uses the select-date hint; the input row below is numeric-only.
     */
    public void addDateRow(String rowTitle, String text, Object key, boolean required) {
        addItemRow("5", rowTitle, text, getStringRes(R.string.hint_select_date), key, required);
    }

    public void addInputRow(String rowTitle, String text, String hint, Object key, boolean required) {
        addItemRow("1", rowTitle, text, hint, key, required);
    }

    /**
     * The values parameter hides the field, hence this.values below; null shows two empty inputs.
     * Range handling elsewhere applies only if key's string is a minimum key from the static
     * block, such as "BuyArea", whose upper value is then stored under "BuyAreaMax".
     */
    public void addRangeRow(String rowTitle, String[] values, String defaultSuffix, Object key, boolean required) {
        if (values == null) {
            values = new String[]{"", ""};
        }
        // The cell ends up with a start input, "-", an end input and the suffix, so the inputs sit
        // at children 0 and 2.
        LinearLayout cellContent = addLabelRow(rowTitle, required);
        EditText et = new EditText(context);
        et.setText(values[0]);
        et.setHint(getStringRes(R.string.hint_input));
        et.setTextSize(14);
        et.setGravity(Gravity.TOP);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setBackgroundResource(R.drawable.my_bg_edittext);
        cellContent.addView(et, weightedParams);
        requiredFlags.put(key, required);
        // The cell, not a single input, is the stored view.
        this.values.put(key, cellContent);
        keys.add(key);
        host.addEditListItem(et);

        TextView tv = new TextView(context);
        tv.setText("-");
        tv.setPadding(tinyPadding, 0, tinyPadding, 0);
        cellContent.addView(tv);
        et = new EditText(context);
        et.setText(values[1]);
        et.setHint(getStringRes(R.string.hint_input));
        et.setTextSize(14);
        et.setGravity(Gravity.TOP);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setBackgroundResource(R.drawable.my_bg_edittext);
        cellContent.addView(et, weightedParams);

        tv = new TextView(context);
        tv.setText(defaultSuffix);
        tv.setPadding(tinyPadding, 0, 0, 0);
        cellContent.addView(tv);
        // Only the two inputs go to the host; the dash and the suffix are plain labels.
        host.addEditListItem(et);
    }

    /**
     * Null until a collectValues call succeeds.
     */
    public DataNode getFormData() {
        return formData;
    }

    public void setPrimaryClickListener(View.OnClickListener listener) {
        onPrimaryClick = listener;
    }

    /**
     * Composite cells clear child 0 and then child 2 or 1. Range and start-and-end cells have more
     * than two children, so their second value is at child 2.
     */
    public void clearValue(Object key) {
        View view = values.get(key);
        if (view instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout) view;
            TextView tv = (TextView) ll.getChildAt(0);
            tv.setText("");
            // With more than two children the second value sits after a separator
            tv = (TextView) ll.getChildAt(ll.getChildCount() > 2 ? 2 : 1);
            tv.setText("");
        } else if (view instanceof CheckBox) {
            CheckBox cb = (CheckBox) view;
            // The label is reset by hand because setChecked does not go through checkBoxClick, so
            // onCheckChanged is not called either.
            cb.setChecked(false);
            cb.setText(getStringRes(R.string.str_no));
        } else {
            TextView tv = (TextView) view;
            tv.setText("");
        }
    }

    public void addStartEndDateRow(String rowTitle, String text, Object key, boolean required) {
        addItemRow("9", rowTitle, text, getStringRes(R.string.hint_select_date), key, required);
    }

    public void addEditRow(String rowTitle, String text, String hint, Object key, boolean required) {
        addItemRow("2", rowTitle, text, hint, key, required);
    }

    public void addSelectRow(String rowTitle, String text, String hint, Object key, boolean required) {
        addItemRow("3", rowTitle, text, hint, key, required);
    }

    /**
     * Rebuilds formData from keys in order. The first failing row gets scrolled to, and EditTexts
     * also get focus, a toast is shown and the loop ends. Returns whether every row passed.
     */
    public boolean collectValues() {
        formData = new DataNode();
        boolean isSuccess = true;

        int i = 0;

        for (int size = keys.size(); i < size; ++i) {
            Object key = keys.get(i);
            String name = key.toString();
            View view = values.get(key);
            // Unboxes the flag, which every key in keys has.
            if (requiredFlags.get(key)) {
                // EditText is tested before the TextView fallback because an EditText is also a
                // TextView.
                if (view instanceof EditText) {
                    EditText et = (EditText) view;
                    String date = et.getText().toString().trim();
                    if (date.length() == 0) {
                        isSuccess = false;
                        et.requestFocus();
                        scrollToView(et);
                        // The field's hint doubles as the error message.
                        DialogUtils.showToastAtView(context, et, et.getHint().toString());
                        break;
                    }
                    formData.putValue(name, date);
                } else if (view instanceof LinearLayout) {
                    LinearLayout ll = (LinearLayout) view;
                    // Required range: the minimum is stored first, at least one bound must be
                    // filled, and when both are, the minimum may not exceed the maximum. Example:
                    // 120 and 80 fail; empty and 80 pass, storing an empty minimum.
                    if (isRangeKey(name)) {
                        EditText et = (EditText) ll.getChildAt(0);
                        String sTxt = et.getText().toString().trim();
                        formData.putValue(name, sTxt);
                        EditText et2 = (EditText) ll.getChildAt(2);
                        String eTxt = et2.getText().toString().trim();
                        if (eTxt.length() != 0 || sTxt.length() != 0) {
                            // The order is compared as integers, and only when both sides are
                            // filled.
                            if (sTxt.length() > 0 && eTxt.length() > 0 && NumberUtils.parseIntOrZero(sTxt) > NumberUtils.parseIntOrZero(eTxt)) {
                                isSuccess = false;
                                et.requestFocus();
                                scrollToView(et);
                                DialogUtils.showToastAtView(context, et, getStringRes(R.string.hint_input_true_number_section));
                                break;
                            }

                            formData.putValue(getRangeMaxKey(name), eTxt);
                        } else {
                            isSuccess = false;
                            et.requestFocus();
                            scrollToView(et);
                            DialogUtils.showToastAtView(context, et, et.getHint().toString());
                            break;
                        }
                    } else {
                        // Required two-part cell: both parts must be non-empty before trimming,
                        // and the value is stored as "x y". These are plain TextViews, so no focus
                        // is requested.
                        String sTxt;
                        TextView tv = (TextView) ll.getChildAt(0);
                        sTxt = tv.getText().toString();
                        if (sTxt.length() == 0) {
                            scrollToView(tv);
                            DialogUtils.showToastAtView(context, tv, tv.getHint().toString());
                            isSuccess = false;
                            break;
                        }

                        String eTxt;
                        if (ll.getChildCount() > 2) {
                            tv = (TextView) ll.getChildAt(2);
                        } else {
                            tv = (TextView) ll.getChildAt(1);
                        }

                        eTxt = tv.getText().toString();
                        if (eTxt.length() == 0) {
                            scrollToView(tv);
                            DialogUtils.showToastAtView(context, tv, tv.getHint().toString());
                            isSuccess = false;
                            break;
                        }

                        formData.putValue(name, sTxt + " " + eTxt);
                    }
                } else {
                    // Other required views, including check boxes whose text is their yes or no
                    // label, must have non-blank trimmed text.
                    TextView tv = (TextView) view;
                    String date = tv.getText().toString().trim();
                    if (date.length() == 0) {
                        scrollToView(tv);
                        DialogUtils.showToastAtView(context, tv, tv.getHint().toString());
                        isSuccess = false;
                        break;
                    }

                    formData.putValue(name, date);
                }
            } else if (view instanceof LinearLayout) {
                // Optional range: only the order check applies, and empty bounds are stored as
                // empty strings.
                LinearLayout ll = (LinearLayout) view;
                if (isRangeKey(name)) {
                    EditText et = (EditText) ll.getChildAt(0);
                    String sTxt = et.getText().toString().trim();
                    formData.putValue(name, sTxt);
                    EditText et2 = (EditText) ll.getChildAt(2);
                    String eTxt = et2.getText().toString().trim();
                    if (sTxt.length() > 0 && eTxt.length() > 0 && NumberUtils.parseIntOrZero(sTxt) > NumberUtils.parseIntOrZero(eTxt)) {
                        isSuccess = false;
                        et.requestFocus();
                        scrollToView(et);
                        DialogUtils.showToastAtView(context, et, getStringRes(R.string.hint_input_true_number_section));
                        break;
                    }
                    formData.putValue(getRangeMaxKey(name), eTxt);
                } else {
                    // An optional two-part cell is stored even when empty, so two empty parts give
                    // " ", which fillValues reads back as an empty second part.
                    TextView tv = (TextView) ll.getChildAt(0);
                    String sTxt = tv.getText().toString();
                    if (ll.getChildCount() > 2) {
                        tv = (TextView) ll.getChildAt(2);
                    } else {
                        tv = (TextView) ll.getChildAt(1);
                    }
                    String eTxt = tv.getText().toString();
                    formData.putValue(name, sTxt + " " + eTxt);
                }
            } else {
                // Optional single widgets store their trimmed text, empty or not.
                TextView tv = (TextView) view;
                String date = tv.getText().toString().trim();
                formData.putValue(name, date);
            }
        }

        // Values stored for rows before the failure are dropped with it.
        if (!isSuccess) {
            formData = null;
        }

        return isSuccess;
    }

    /**
     * Reads every registered view into a new DataNode with no required or order checks and leaves
     * formData as it is; entries follow HashMap order, not row order.
     */
    public DataNode buildFormData() {
        DataNode data = new DataNode();

        for (Map.Entry entry : values.entrySet()) {
            if (entry.getValue() instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) entry.getValue();
                if (isRangeKey(entry.getKey().toString())) {
                    EditText et = (EditText) ll.getChildAt(0);
                    data.putValue(entry.getKey().toString(), et.getText().toString().trim());
                    EditText et2 = (EditText) ll.getChildAt(2);
                    data.putValue(getRangeMaxKey(entry.getKey().toString()), et2.getText().toString().trim());
                } else {
                    TextView tv;
                    // Same child choice as collectValues: child 2 when a separator sits at child
                    // 1.
                    if (ll.getChildCount() > 2) {
                        tv = (TextView) ll.getChildAt(0);
                        String sTxt = tv.getText().toString();
                        tv = (TextView) ll.getChildAt(2);
                        String eTxt = tv.getText().toString();
                        data.putValue(entry.getKey().toString(), sTxt + " " + eTxt);
                    } else {
                        tv = (TextView) ll.getChildAt(0);
                        String sTxt = tv.getText().toString();
                        tv = (TextView) ll.getChildAt(1);
                        String eTxt = tv.getText().toString();
                        data.putValue(entry.getKey().toString(), sTxt + " " + eTxt);
                    }
                }
            } else {
                TextView tv = (TextView) entry.getValue();
                data.putValue(entry.getKey().toString(), tv.getText().toString().trim());
            }
        }

        return data;
    }

    /**
     * Type 4 rows relay clicks to the secondary listener.
     */
    public void addTextLinkRow(String rowTitle, String text, String hint, Object key, boolean required) {
        addItemRow("4", rowTitle, text, hint, key, required);
    }

    static {
        // Used as a set through containsKey, with null values, and it holds both the minimum and
        // the maximum keys.
        rangeKeys.put("BuyArea", null);
        rangeKeys.put("BuyBudget", null);
        rangeKeys.put("BuyAreaMax", null);
        rangeKeys.put("BuyBudgetMax", null);
        // Maps each range minimum key to the key that stores its upper bound.
        rangePairs.put("BuyArea", "BuyAreaMax");
        rangePairs.put("BuyBudget", "BuyBudgetMax");

        wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelWrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        matchWidthParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Full width with weight 1, used by both range inputs so they share the width left by the
        // dash and the suffix.
        weightedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        weightedParams.weight = 1f;
    }
}
