/*
 * Shows a date view and a time view separated by addRangeSeparator, filled from "V1" and "V2" with
 * hints from "PH1" and "PH2". Each view gets its own listener, one from setDateListener and one
 * from setTimeListener. refreshView reloads both from the record, and setValues joins them into
 * one value under the "FD1" key.
 */
package com.cyrotor.cces.mobile.form;

import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

public class DateTimeField extends FormRow {

    private TextView dateView;
    private TextView timeView;

    public DateTimeField(FormAdapter controller, DataNode data) {
        super(controller, data);
        buildContent();
    }

    protected void buildContent() {

        dateView = new TextView(context);

        dateView.setTextSize(14);

        String hint = withDateHint(dataRecord.getRawValue("PH1"));
        dateView.setHint(hint);
        dateView.setText(dataRecord.getRawValue("V1"));
        dateView.setBackgroundResource(R.drawable.cces_bg_txt_fields);

        contentLayout.addView(dateView, wrapWrapParams);

        setDateListener(dateView);

        addRangeSeparator();

        timeView = new TextView(context);

        timeView.setTextSize(14);

        hint = withTimeHint(dataRecord.getRawValue("PH2"));
        timeView.setHint(hint);
        timeView.setText(dataRecord.getRawValue("V2"));
        timeView.setBackgroundResource(R.drawable.cces_bg_txt_fields);

        contentLayout.addView(timeView, wrapWrapParams);

        setTimeListener(timeView);

    }

    @Override
    public void refreshView() {
        setRowTitleColor(dataRecord.isChecked("IM"));
        dateView.setText(dataRecord.getRawValue("V1"));
        timeView.setText(dataRecord.getRawValue("V2"));
    }

    @Override
    public void setValues(DataNode values) {
        // Both parts go into a single value joined by one space, so "A" and "B" give "A B". Two
        // empty views give " ", not an empty string.
        values.putValue(dataRecord.getRawValue("FD1"), dateView.getText().toString() + " " + timeView.getText().toString());
    }

    @Override
    public boolean requestInputFocus() {
        return false;
    }
}
