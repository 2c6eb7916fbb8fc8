/*
 * Shows a row of segmented radio buttons for a single choice and writes the tapped option back
 * into the row's data record. The constructor stores the mode and then builds the buttons, and
 * refresh throws that view tree away and builds it again from the record. The mode picks the label
 * and value arrays, and the stored value under "v1" decides which button starts checked.
 */
package com.cyrotor.bagency.form;

import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.cyrotor.cces.data.DataNode;
import com.alvafen.util.ScreenUtil;
import com.alvafen.views.SegmentRadioButton;
import com.alvafen.views.SegmentRadioGroup;

/**
 * 性别、是否等单选项。
 */
public class ChoiceItem extends FormRow {
    public ChoiceItem(FormAdapter adapter, DataNode dataRecord, int choiceMode) {
        super(adapter, dataRecord);
        this.choiceMode = choiceMode;
        // afterBuild is called only after choiceMode is assigned, because it reads the mode to
        // pick the option arrays.
        afterBuild();
    }

    private SegmentRadioGroup group;

    @Override
    public void refresh() {
        // The group's parent is the horizontal scroll view added in afterBuild, so removing it
        // clears the old buttons before a fresh set is built from the record.
        contentLayout.removeView((View)group.getParent());
        afterBuild();
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    // 性别。
    private final static String[] maleLabels = new String[]{"男", "女"};
    private final static String[] maleValues = new String[]{"0", "1"};//性别取值

    // 是或否。
    private final static String[] yesNoLabels = new String[]{"否", "是"};
    private final static String[] yesNoValues = new String[]{"0", "1"};//是或否的取值

    private String[] labels;
    private String[] values;

    /**
     * Computed once when the class loads and shared by every button of every instance.
     */
    static int itemMinWidth = ScreenUtil.dpToPx(60);

    private int choiceMode;

    protected void afterBuild() {
        group = new SegmentRadioGroup(context);
        group.setGravity(Gravity.CENTER_VERTICAL);
        group.setOrientation(LinearLayout.HORIZONTAL);
        // Mode 2 stores "0"/"1" for the two sex labels. Mode 1 stores the label text itself. Mode
        // 3 takes labels and values from the comma list under "sv", so "A,B,C" gives three buttons
        // whose values are "A", "B" and "C". Any other mode falls back to the no/yes pair.
        if (choiceMode == 2) {
            labels = maleLabels;
            values = maleValues;
        } else if (choiceMode == 1) {
            labels = maleLabels;
            values = maleLabels;
        } else if (choiceMode == 3) {
            labels = dataRecord.getRawValue("sv").split(",");
            values = labels;
        } else {
            labels = yesNoLabels;
            values = yesNoValues;
        }
        String thisValue = dataRecord.getRawValue("v1");

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag holds the button's position set in the loop below, which indexes the
                // same values array.
                int index = ((int) view.getTag());
                // The button's value is compared with the stored value, so a tap on the selected
                // button returns here.
                if (values[index].equals(getValue1())) {
                    // 用户没有选择新的选项。
                    return;
                }

                boolean validated = host.acceptsValue(dataRecord, values[index]);
                if (!validated) {
                    dataRecord.putValue("v1", values[index]);
                    host.storeFieldValue(dataRecord, dataRecord.getRawValue("v1"));
                    host.refreshIfNeeded(dataRecord);
                }
            }
        };

        int thisIndex = -1;
        int len = labels.length;
        for (int i = 0; i < len; ++i) {
            SegmentRadioButton segmentRadioButton = new SegmentRadioButton(context);
            segmentRadioButton.setTextSize(12);
            segmentRadioButton.setMinWidth(itemMinWidth);
            segmentRadioButton.setGravity(Gravity.CENTER);
            segmentRadioButton.setText(labels[i]);
            segmentRadioButton.setTag(i);
            segmentRadioButton.setOnClickListener(onClickListener);
            // If two options share a value, as a repeated entry in an "sv" list can, the later one
            // wins because the loop keeps overwriting thisIndex.
            if (thisValue.equals(values[i])) {
                thisIndex = i;
            }

            group.addView(segmentRadioButton);
        }
        group.postInvalidate();

        // When the stored value matches an option, it is passed to host.storeFieldValue during the
        // build and that button is checked. With no match, no button is checked and nothing is
        // stored.
        if (thisIndex >= 0) {
            host.storeFieldValue(dataRecord, thisValue);
            SegmentRadioButton selectedButton = (SegmentRadioButton) group.getChildAt(thisIndex);
            selectedButton.setChecked(true);
        }

        // Wrapping the group in a scroll view with its bar hidden lets rows with many options
        // scroll sideways instead of squeezing the buttons.
        HorizontalScrollView hsv = new HorizontalScrollView(context);
        hsv.addView(group);
        hsv.setHorizontalScrollBarEnabled(false);
        contentLayout.addView(hsv, weightedParams);
    }
}
