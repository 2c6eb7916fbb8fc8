/*
 * Gives the children of a RadioGroup segment backgrounds by position: left, middle and right
 * shapes when there are several children, and a single-button shape when there is one. The
 * backgrounds are applied after inflation and again on every postInvalidate call.
 */
package com.cyrotor.cces.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.cyrotor.cces.R;

public class SegmentedRadioGroup extends RadioGroup {

    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateBackgrounds() {
        final int count = super.getChildCount();
        // Example with three children: index 0 gets left, index 1 middle and index 2 right; with
        // two there is no middle, and with none nothing changes.
        if( count> 1) {
            super.getChildAt(0).setBackgroundResource(R.drawable.mysegment_radio_left);
            for (int i=1; i<count-1; i++) {
                super.getChildAt(i).setBackgroundResource(R.drawable.mysegment_radio_middle);
            }
            super.getChildAt(count-1).setBackgroundResource(R.drawable.mysegment_radio_right);
        } else if( count == 1) {
            super.getChildAt(0).setBackgroundResource(R.drawable.mysegment_button);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateBackgrounds();
    }

    @Override
    public void postInvalidate() {
        // Calling postInvalidate after adding or removing buttons at runtime re-applies the
        // backgrounds.
        super.postInvalidate();
        updateBackgrounds();
    }

}
