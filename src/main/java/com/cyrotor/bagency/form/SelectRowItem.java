/*
 * Displays Value2 over an arrow background with a hint from "ph1" or its default, and reports
 * Value1 to the host on every build. The base content click listener is attached with true, the
 * only difference from the plain variant.
 */
package com.cyrotor.bagency.form;

import android.view.Gravity;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

/**
 * 显示具体可选项。
 *
 */
public class SelectRowItem extends FormRow {

    public SelectRowItem(FormAdapter adapter, DataNode dataRecord) {
        super(adapter, dataRecord);
        afterBuild();
    }

    private TextView valueView;

    @Override
    public void refresh() {
        valueView.setText(getValue2());
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    protected void afterBuild() {
        valueView = new TextView(context);
        valueView.setTextSize(12);
        valueView.setText(getValue2());
        valueView.setHintTextColor(textColors[0]);
        valueView.setHint(orDefaultChoose(dataRecord.getRawValue("ph1")));
        valueView.setBackgroundResource(R.drawable.mo_arrow_to_for_rows2);
        valueView.setGravity(Gravity.CENTER_VERTICAL);
        contentLayout.addView(valueView, rowParams);

        // Runs on each build, so the host receives the current Value1 even if the row is never
        // tapped.
        host.storeFieldValue(dataRecord, getValue1());

        setContentClickListener(valueView, true);
    }
}
