/*
 * Holds a start date and an end date in two text views, separated by addRangeSeparator and
 * prefilled from "V1" and "V2". The start view is passed to setDateListener and the end view to
 * setDateListener2. refreshView reloads both from the record and sets the title color from "IM".
 */
package com.cyrotor.cces.mobile.form;

import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

public class DoubleDateField extends FormRow {

    private TextView startDateView;
    private TextView endDateView;

    public DoubleDateField(FormAdapter controller, DataNode data) {
        super(controller, data);
        buildContent();
    }

    protected void buildContent() {

        startDateView = new TextView(context);

        startDateView.setTextSize(14);

        String hint = withDateHint(dataRecord.getRawValue("PH1"));

        startDateView.setHint(hint);
        startDateView.setText(dataRecord.getRawValue("V1"));
        startDateView.setBackgroundResource(R.drawable.cces_bg_txt_fields);

        contentLayout.addView(startDateView, wrapWrapParams);

        setDateListener(startDateView);

        // Adding the separator between the two addView calls keeps the content order as start,
        // separator, end.
        addRangeSeparator();

        endDateView = new TextView(context);

        endDateView.setTextSize(14);

        hint = withDateHint(dataRecord.getRawValue("PH1"));
        endDateView.setHint(hint);
        endDateView.setText(dataRecord.getRawValue("V2"));
        endDateView.setBackgroundResource(R.drawable.cces_bg_txt_fields);

        contentLayout.addView(endDateView, wrapWrapParams);

        setDateListener2(endDateView);
    }

    @Override
    public boolean requestInputFocus() {
        return false;
    }

    @Override
    public void refreshView() {
        setRowTitleColor(dataRecord.isChecked("IM"));
        startDateView.setText(dataRecord.getRawValue("V1"));
        endDateView.setText(dataRecord.getRawValue("V2"));
    }

    @Override
    public void setValues(DataNode values) {
        // The start date is written under "FD1" and the end date under "FD2".
        values.putValue(dataRecord.getRawValue("FD1"), startDateView.getText().toString());
        values.putValue(dataRecord.getRawValue("FD2"), endDateView.getText().toString());
    }
}
