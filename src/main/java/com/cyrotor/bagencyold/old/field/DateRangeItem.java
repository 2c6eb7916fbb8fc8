/*
 * Form row for a date range: two date boxes, start then end, joined by a separator label. Each box
 * shows its own value and its own hint, and is tied to the date picker with a different flag (true
 * for start, false for end). refreshValue later puts the current values back into both boxes.
 */
package com.cyrotor.bagencyold.old.field;

import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

public class DateRangeItem extends FormRow {

    private TextView startText;

    private TextView endText;

    protected void buildContent() {
        startText = new TextView(context);
        startText.setTextSize(14);
        startText.setHint(orSelectDateHint(dataRecord.getRawValue("ph1")));
        startText.setText(getValue1());
        startText.setBackgroundResource(R.drawable.my_bg_edittext);
        contentLayout.addView(startText, wrapWrapParams);
        setDatePickerListener(startText, true);
        addSeparatorLabel();
        endText = new TextView(context);
        endText.setTextSize(14);
        endText.setHint(orSelectDateHint(dataRecord.getRawValue("ph2")));
        endText.setText(getValue2());
        endText.setBackgroundResource(R.drawable.my_bg_edittext);
        contentLayout.addView(endText, wrapWrapParams);
        setDatePickerListener(endText, false);
    }

    /**
     * The views are built here in the constructor, so startText and endText exist before
     * refreshValue can be called.
     */
    public DateRangeItem(DynamicFormAdapter adapter, DataNode record) {
        super(adapter, record);
        buildContent();
    }

    @Override
    public void refreshValue() {
        startText.setText(getValue1());
        endText.setText(getValue2());
    }

    @Override
    public boolean requestInputFocus() {
        return false;
    }
}
