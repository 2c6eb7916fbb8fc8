/*
 * Shows a read-only text with an optional unit label from "un"; canEdit returns false.
 */
package com.cyrotor.bagency.form;

import android.widget.TextView;

import com.cyrotor.cces.data.DataNode;
import com.alvafen.util.CommonUtils;

/**
 * 单行文本，只显示文本，没有交互。
 */
public class ValueItem extends FormRow {
    private TextView valueView;

    public ValueItem(FormAdapter adapter, DataNode dataRecord) {
        super(adapter, dataRecord);
        afterBuild();
    }

    private String getShowValue() {
        // Value2 wins when non-empty. Value1 "3" with Value2 "three" shows "three", and an empty
        // Value2 shows "3".
        return CommonUtils.isEmptyString(getValue2()) ? getValue1() : getValue2();
    }

    @Override
    public void refresh() {
        valueView.setText(getShowValue());
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    protected void afterBuild() {
        valueView = new TextView(context);
        valueView.setTextSize(12);
        valueView.setText(getShowValue());
        contentLayout.addView(valueView, weightParams);

        // The unit label follows the value text only when "un" has content.
        if (!dataRecord.isEmpty("un")) {
            addTextLabel(dataRecord.getRawValue("un"));
        }
    }
}
