/*
 * Draws a radio button without the usual check mark, whose text turns from grey to white when
 * checked. When indicatorDrawable is set, it is drawn centered over the button's content and
 * shrunk to fit.
 */
package com.cyrotor.cces.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * 
 * 分段式的radiobutton
 * 
 *
 */
public class SegmentedRadioButton extends RadioButton {
    /**
     * Index 0 is the unchecked color and index 1 the checked one.
     */
    public static final int[] TEXT_COLORS = {Color.parseColor("#929292"),Color.parseColor("#ffffff")};

    Drawable indicatorDrawable;

    public SegmentedRadioButton(Context context) {
        super(context);
        setButtonDrawable(android.R.color.transparent);
        setTextColor(TEXT_COLORS[0]);
    }

    public SegmentedRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(android.R.color.transparent);
        setTextColor(TEXT_COLORS[0]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (indicatorDrawable != null) {
            indicatorDrawable.setState(getDrawableState());
            // dw holds the intrinsic height and dh the width; the drawable is only ever shrunk,
            // never enlarged. Example: a 120 wide, 20 high drawable in a 100 by 40 view gives
            // scale min(0.833, 2) = 0.833 and bounds left 0, top 12, right 100, bottom 28.
            int dw = indicatorDrawable.getIntrinsicHeight();
            int dh = indicatorDrawable.getIntrinsicWidth();
            int vw = getWidth();
            int vh = getHeight();
            float scale = 1.0f;
            if( dh > vw || dw > vh) {
                float scaleX = (float)vw/dh;
                float scaleY = (float)vh/dw;
                scale = Math.min(scaleX, scaleY);
            }
            int left = (int) ((vw - dh * scale) * 0.5f + 0.5f);
            int top = (int) ((vh - dw * scale) * 0.5f + 0.5f);

            indicatorDrawable.setBounds(left, top, (int) (left + dh * scale), (int) (top + dw * scale));

            indicatorDrawable.draw(canvas);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        
        // Keeps the text color in step with each checked change made through this method.
        setTextColor(TEXT_COLORS[checked?1:0]);
    }
}
