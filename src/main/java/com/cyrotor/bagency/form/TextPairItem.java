/*
 * Shows Value1 and Value2 in two date views separated by a label, each with its own hint from
 * "ph1" or "ph2" and a date click listener from the base class. refresh rewrites both texts from
 * the values.
 */
package com.cyrotor.bagency.form;

import android.view.Gravity;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

/**
 * 两个日期选择项。
 */
public class TextPairItem extends FormRow {
    private TextView firstView;
    private TextView secondView;

    public TextPairItem(FormAdapter adapter, DataNode dataRecord) {
        super(adapter, dataRecord);
        afterBuild();
    }

    @Override
    public void refresh() {
        firstView.setText(getValue1());
        secondView.setText(getValue2());
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    protected void afterBuild() {
        firstView = new TextView(context);
        firstView.setTextSize(12);
        firstView.setHint(orDefaultDate(dataRecord.getRawValue("ph1")));
        firstView.setText(getValue1());
        firstView.setHintTextColor(textColors[0]);
        firstView.setGravity(Gravity.CENTER_VERTICAL);
        firstView.setBackgroundResource(R.drawable.mo_my_bg_edittext);
        contentLayout.addView(firstView, weightedParams);
        // The flag passed to setDateClickListener is true for the first view and false for the
        // second. Both views use weightedParams, so they split the width between them.
        setDateClickListener(firstView, true);

        addSeparatorLabel();

        secondView = new TextView(context);


        secondView.setGravity(Gravity.CENTER_VERTICAL);
        secondView.setHint(orDefaultDate(dataRecord.getRawValue("ph2")));
        secondView.setText(getValue2());
        secondView.setHintTextColor(textColors[0]);
        secondView.setBackgroundResource(R.drawable.mo_my_bg_edittext);
        contentLayout.addView(secondView, weightedParams);
        setDateClickListener(secondView, false);

    }
}
