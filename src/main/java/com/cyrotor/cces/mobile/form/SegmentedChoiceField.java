/*
 * Renders the record's ITEM children as horizontally scrolling segmented buttons that show each
 * item's Name and store its Value. At build it checks the item whose Value equals V1; failing that
 * it selects the IsDefault item and writes its Value and Name into V1 and V2. Either way the
 * chosen Value goes to controller.putFieldValue. A tap updates V1, V2 and the controller, then
 * asks the controller to recompute row visibility, since other rows may depend on this choice.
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

import java.util.List;

// SegmentedRadioButton Edit 类型
public class SegmentedChoiceField extends FormRow {

    /**
     * Minimum segment width of 60 dp, so short names still give a tappable button.
     */
    static int segmentWidth = ViewUtils.dpToPx(60f);
    private SegmentedRadioGroup radioGroup;

    public SegmentedChoiceField(FormAdapter controller, DataNode record) {
        super(controller, record);
        buildContent();
    }

    protected void buildContent() {
        radioGroup = new SegmentedRadioGroup(context);

        radioGroup.setGravity(android.view.Gravity.CENTER_VERTICAL);
        radioGroup.setOrientation(LinearLayout.HORIZONTAL);

        List<DataNode> items = dataRecord.getChildren("ITEM");
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                SegmentedRadioButton btn = (SegmentedRadioButton) v;
                // Taps where the button text equals the current V1 return without touching the
                // record or the controller.
                if (btn.getText().toString().equals(dataRecord.getValue("V1"))) return;
                DataNode node = (DataNode) v.getTag();
                dataRecord.putValue("V1", node.getValue("Value"));
                dataRecord.putValue("V2", node.getValue("Name"));
                controller.putFieldValue(dataRecord, node.getValue("Value"));

                // Visibility is refreshed after the value is stored, so dependent rows see the new
                // choice.
                controller.refreshRowVisibility();
            }
        };

        int count = items.size();
        int checkedIndex = -1;
        int defaultIndex = -1;
        for (int i = 0; i < count; i++) {
            SegmentedRadioButton radioButton = new SegmentedRadioButton(context);
            radioButton.setTextSize(14);
            radioButton.setMinWidth(segmentWidth);
            radioButton.setGravity(Gravity.CENTER);
            radioButton.setText(items.get(i).getValue("Name"));
            radioButton.setOnClickListener(listener);
            radioButton.setTag(items.get(i));
            // If several items are marked default, or several match V1, the last one wins.
            if ("1".equals(items.get(i).getValue("IsDefault"))) defaultIndex = i;
            if (dataRecord.getValueOrEmpty("V1").equals(items.get(i).getValue("Value"))) checkedIndex = i;
            radioGroup.addView(radioButton);
        }
        radioGroup.postInvalidate();
        // With no match and no default, nothing is checked and the record and controller are left
        // untouched. E.g. Values "A","B" with V1 "B" check index 1; with V1 "C" and item 0 marked
        // IsDefault "1", index 0 is checked and V1 becomes "A".
        if (checkedIndex == -1) {
            if (defaultIndex >= 0) {
                dataRecord.putValue("V1", items.get(defaultIndex).getValue("Value"));
                dataRecord.putValue("V2", items.get(defaultIndex).getValue("Name"));
                controller.putFieldValue(dataRecord, items.get(defaultIndex).getValue("Value"));
                ((SegmentedRadioButton) radioGroup.getChildAt(defaultIndex)).setChecked(true);
            }
        } else {
            controller.putFieldValue(dataRecord, items.get(checkedIndex).getValue("Value"));
            ((SegmentedRadioButton) radioGroup.getChildAt(checkedIndex)).setChecked(true);
        }

        // The group sits in a horizontal scroller, so many segments scroll instead of being
        // squeezed.
        HorizontalScrollView scroller = new HorizontalScrollView(context);
        scroller.addView(radioGroup);
        scroller.setHorizontalScrollBarEnabled(false);
        contentLayout.addView(scroller, wrapWrapParams);
    }

    @Override
    public void setValues(DataNode target) {
        // Writes the stored Value (V1), not the displayed Name, under the key named by FD1.
        target.putValue(dataRecord.getValue("FD1"), dataRecord.getValue("V1"));
    }

    @Override
    public boolean requestInputFocus() {
        return false;
    }

    @Override
    public void refreshView() {
    }

}
