/*
 * Shows Value1 in a single text view with a hint from "ph1" or the default date hint, and leaves
 * picking to the base class's date click listener. refresh rewrites the text from Value1, and
 * canEdit returns false.
 */
package com.cyrotor.bagency.form;

import android.view.Gravity;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

/**
 * 单个日期选择项。
 */
public class SingleTextItem extends FormRow {
    private TextView valueView;

    public SingleTextItem(FormAdapter adapter, DataNode dataRecord) {
        super(adapter, dataRecord);
        afterBuild();
    }

    @Override
    public void refresh() {
        valueView.setText(getValue1());
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    protected void afterBuild() {
        valueView = new TextView(context);
        valueView.setTextSize(12);
        valueView.setHint(orDefaultDate(dataRecord.getRawValue("ph1")));
        valueView.setText(getValue1());
        valueView.setGravity(Gravity.CENTER_VERTICAL);
        valueView.setHintTextColor(textColors[0]);
        valueView.setBackgroundResource(R.drawable.mo_my_bg_edittext);
        contentLayout.addView(valueView, weightedParams);
        // The true flag matches what the two-date row passes for its first view; its second view
        // passes false.
        setDateClickListener(valueView, true);
    }
}
