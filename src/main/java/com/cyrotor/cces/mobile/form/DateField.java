/*
 * Shows one date as a text view prefilled from "V1", with its hint from "PH1" passed through
 * withDateHint, and hands the view to setDateListener. setValues writes the shown text under the
 * key held in "FD1", and refreshView reloads "V1" and sets the title color from "IM".
 */
package com.cyrotor.cces.mobile.form;

import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

public class DateField extends FormRow {

    private TextView dateView;

    public DateField(FormAdapter controller, DataNode data) {
        super(controller, data);
        buildContent();
    }

    protected void buildContent() {

        dateView = new TextView(context);

        dateView.setTextSize(14);

        dateView.setHint(withDateHint(dataRecord.getRawValue("PH1")));
        dateView.setText(dataRecord.getRawValue("V1"));
        dateView.setBackgroundResource(R.drawable.cces_bg_txt_fields);

        contentLayout.addView(dateView, wrapWrapParams);

        setDateListener(dateView);

    }

    @Override
    public void refreshView() {
        setRowTitleColor(dataRecord.isChecked("IM"));
        dateView.setText(dataRecord.getRawValue("V1"));
    }

    @Override
    public void setValues(DataNode values) {
        values.putValue(dataRecord.getRawValue("FD1"), dateView.getText().toString());
    }

    @Override
    public boolean requestInputFocus() {
        return false;
    }
}
