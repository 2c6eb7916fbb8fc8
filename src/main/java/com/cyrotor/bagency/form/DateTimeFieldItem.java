/*
 * Shows a text box that cannot be typed into, holding the record's date and time, and hands taps
 * to setDateTimeListener from the base row. The text is "v1" and "v2" joined by a space and
 * appears only when "v1" is set; refresh rewrites it the same way.
 */
package com.cyrotor.bagency.form;

import android.view.Gravity;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

/**
 * 日期和时间选择项。
 */
public class DateTimeFieldItem extends FormRow {
    private TextView valueView;

    public DateTimeFieldItem(FormAdapter adapter, DataNode dataRecord) {
        super(adapter, dataRecord);
        afterBuild();
    }

    @Override
    public void refresh() {
        // Clearing to an empty string when "v1" is empty lets the hint taken from "ph1" show
        // again.
        if (!dataRecord.isEmpty("v1")) {
            valueView.setText(dataRecord.getRawValue("v1")+ " " + dataRecord.getRawValue("v2"));
        } else {
            valueView.setText("");
        }
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    protected void afterBuild() {
        valueView = new TextView(context);
        valueView.setTextSize(12);
        valueView.setGravity(Gravity.CENTER_VERTICAL);
        valueView.setHint(orDefaultDateTime(dataRecord.getRawValue("ph1")));
        if (!dataRecord.isEmpty("v1")) {
            valueView.setText(dataRecord.getRawValue("v1")+ " " + dataRecord.getRawValue("v2"));
        }
        valueView.setBackgroundResource(R.drawable.mo_my_bg_edittext);
        contentLayout.addView(valueView, weightedParams);
        setDateTimeListener(valueView);
    }
}
