/*
 * A RadioGroup that gives its children segmented-control backgrounds: the first gets a left
 * drawable, the last a right one and each child between them a middle one, while a lone child gets
 * a single-button drawable. The backgrounds are applied after inflation and again on every
 * postInvalidate call.
 */
package com.alvafen.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.cyrotor.cces.R;

public class SegmentRadioGroup extends RadioGroup {

	
	public SegmentRadioGroup(Context context) {
		super (context);
	}

	public SegmentRadioGroup(Context context, AttributeSet attrs) {
		super (context, attrs);
	}

	
	
	private void updateBackgrounds() {
		int count = super.getChildCount();
		if (count > 1) {
            this.getChildAt(0).setBackgroundResource(R.drawable.mysegment_radio_left);
			// With exactly two children this loop runs zero times, so only left and right are set.
			for (int i = 1; i < count - 1; ++i) {
                this.getChildAt(i).setBackgroundResource(R.drawable.mysegment_radio_middle);
			}
            this.getChildAt(count - 1).setBackgroundResource(R.drawable.mysegment_radio_right);
		} else if (count == 1) {
            this.getChildAt(0).setBackgroundResource(R.drawable.mysegment_button);
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		updateBackgrounds();
	}

	@Override
	public void postInvalidate() {
		super.postInvalidate();
		updateBackgrounds();
	}
	
}
