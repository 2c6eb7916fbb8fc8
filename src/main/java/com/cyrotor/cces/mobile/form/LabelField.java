/*
 * Shows a read-only value with its unit appended directly, so a "V1" of "12" and a "U" of "kg"
 * read "12kg". refreshView redraws it the same way and sets the title color from "IM".
 */
package com.cyrotor.cces.mobile.form;

import android.widget.TextView;

import com.cyrotor.cces.data.DataNode;

public class LabelField extends FormRow {

    private TextView valueView;

    public LabelField(FormAdapter controller, DataNode data) {
        super(controller, data);
        buildContent();
    }

    protected void buildContent() {

        // The content area wraps its text rather than stretching across the row.
        contentLayout.setLayoutParams(wrapWrapParams);

        valueView = new TextView(context);

        valueView.setTextSize(14);
        valueView.setText(dataRecord.getValueOrEmpty("V1") + dataRecord.getValueOrEmpty("U"));

        contentLayout.addView(valueView, weightedParams);

    }

    @Override
    public void refreshView() {
        setRowTitleColor(dataRecord.isChecked("IM"));
        valueView.setText(dataRecord.getValueOrEmpty("V1") + dataRecord.getValueOrEmpty("U"));
    }

    @Override
    public void setValues(DataNode values) {
        // The stored value is the record's value alone, without the unit suffix shown in the view.
        values.putValue(dataRecord.getRawValue("FD1"), dataRecord.getValueOrEmpty("V1"));
    }

    @Override
    public boolean requestInputFocus() {
        return false;
    }
}
