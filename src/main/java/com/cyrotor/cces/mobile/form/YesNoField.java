/*
 * Shows a form row as a two-button segmented choice that stores "0" or "1" in the record's V1
 * value. The constructor builds the buttons once. A click writes the chosen value to the record
 * and to the controller. refreshView re-checks the button that matches V1, and setValues copies V1
 * into a parent node.
 */
package com.cyrotor.cces.mobile.form;

import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.view.SegmentedRadioButton;
import com.cyrotor.cces.view.SegmentedRadioGroup;
import com.cyrotor.cces.view.ViewUtils;

public class YesNoField extends FormRow {

    /**
     * Parallel to labels: the button at position i gets tag i and stands for values[i], so both
     * arrays must keep the same length and order.
     */
    private static final String[] values = { "0", "1" };
    private static final String[] labels = { "否", "是" };

    static int buttonWidth = ViewUtils.dpToPx(60f);

    private SegmentedRadioGroup radioGroup;

    public YesNoField(FormAdapter controller, DataNode dataRecord) {
        super(controller, dataRecord);
        buildContent();
    }

    protected void buildContent() {

        radioGroup = new SegmentedRadioGroup(context);
        radioGroup.setGravity(Gravity.CENTER_VERTICAL);
        radioGroup.setOrientation(LinearLayout.HORIZONTAL);
        final View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is the button's index, set while building, and indexes straight into
                // values.
                int index = (Integer) v.getTag();
                dataRecord.putValue("V1", values[index]);
                controller.putFieldValue(dataRecord, values[index]);
                // Only records flagged FR affect other rows' visibility, so only they trigger the
                // full visibility pass.
                if (dataRecord.isChecked("FR")) {
                    controller.refreshRowVisibility();
                }
            }

        };
        int index = 0;
        // Stays 0 when V1 matches neither value, so the first button is checked by default.
        int checkedIndex = 0;
        for (String name : labels) {
            SegmentedRadioButton button = new SegmentedRadioButton(context);
            button.setTextSize(14f);
            button.setMinWidth(buttonWidth);
            button.setGravity(Gravity.CENTER);
            button.setText(name);
            button.setOnClickListener(clickListener);
            button.setTag(index);
            if (values[index].equals(dataRecord.getRawValue("V1"))) {
                checkedIndex = index;
            }
            radioGroup.addView(button);
            index++;
        }
        radioGroup.postInvalidate();
        controller.putFieldValue(dataRecord, dataRecord.getRawValue("V1"));
        SegmentedRadioButton buttom = (SegmentedRadioButton) radioGroup.getChildAt(checkedIndex);
        buttom.setChecked(true);

        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        scrollView.addView(radioGroup);
        scrollView.setHorizontalScrollBarEnabled(false);
        contentLayout.addView(scrollView, wrapWrapParams);
    }

    @Override
    public boolean requestInputFocus() {
        return false;
    }

    @Override
    public void setValues(DataNode parent) {

        // FD1 holds the key name to use in the parent.
        parent.putValue(dataRecord.getRawValue("FD1"), dataRecord.getRawValue("V1"));
    }

    @Override
    public void refreshView() {
        // Linear search for V1's position. When nothing matches, for example V1 of "2", index ends
        // at 2 and the fallback below resets it to 0.
        int index = 0;
        for (String value : values) {
            if (value.equals(dataRecord.getRawValue("V1"))) {
                break;
            }
            index++;
        }
        // no matching value: fall back to the first button
        if (index >= values.length) {
            index = 0;
        }
        SegmentedRadioButton buttom = (SegmentedRadioButton) radioGroup.getChildAt(index);
        buttom.setChecked(true);
        radioGroup.postInvalidate();
    }

}
