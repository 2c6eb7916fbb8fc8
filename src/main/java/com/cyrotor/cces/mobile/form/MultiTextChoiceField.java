/*
 * Lists each comma-separated entry of V1 as a blue tappable label; a tap reports the record, the
 * entry's index and its text to controller.onRowFieldChanged. The row keeps no selection and
 * writes nothing on setValues.
 */
package com.cyrotor.cces.mobile.form;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.cyrotor.cces.data.DataNode;

public class MultiTextChoiceField extends FormRow {

    private TextView valueView;

    public MultiTextChoiceField(FormAdapter controller, DataNode record) {
        super(controller, record);
        buildContent();
    }

    protected void buildContent() {
        // An empty V1 splits into a single empty string, which yields one blank label.
        final String[] items = dataRecord.getValueOrEmpty("V1").split(",");

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the label's index into items, so the reported text always matches
                // the tapped label.
                controller.onRowFieldChanged(dataRecord, (Integer) v.getTag(), items[(Integer) v.getTag()]);
            }
        };

        for (int i = 0; i < items.length; i++) {
            valueView = new TextView(context);
            valueView.setText(items[i]);
            valueView.setTextColor(Color.BLUE);
            valueView.setPadding(hPadding, vPadding, 0, vPadding);
            valueView.setTag(i);
            valueView.setOnClickListener(listener);
            contentLayout.addView(valueView, wrapWrapParams);
        }

        contentLayout.setPadding(hPadding, 0, hPadding, 0);
        titleView.setLayoutParams(weightedWrapParams);
    }

    @Override
    public void setValues(DataNode target) {

    }

    @Override
    public boolean requestInputFocus() {
        return false;
    }

    @Override
    public void refreshView() {
    }

}
