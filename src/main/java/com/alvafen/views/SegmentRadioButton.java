/*
 * Radio button for a segmented bar. It hides the standard check mark and shows its text grey when
 * unchecked and white when checked. If buttonDrawable is set, onDraw centres it in the button and
 * shrinks it uniformly when it is too large.
 */
package com.alvafen.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.RadioButton;

public class SegmentRadioButton extends RadioButton {
	/**
	 * Index 0 is the unchecked colour and index 1 the checked colour, as chosen in setChecked.
	 */
	public static final int[] TEXT_COLORS = {
		Color.parseColor ("#929292"),
		Color.parseColor ("#ffffff")
	};
	Drawable	buttonDrawable;
	public SegmentRadioButton(Context context) {
		super (context);
		
		this.setButtonDrawable(android.R.color.transparent);
		setTextColor (SegmentRadioButton.TEXT_COLORS [0]);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		{
			if (buttonDrawable != null) {
				buttonDrawable.setState(this.getDrawableState());
				int intrinsicHeight = buttonDrawable.getIntrinsicHeight();
				int intrinsicWidth = buttonDrawable.getIntrinsicWidth();

                int width = getWidth();
                int height = getHeight();				

				float scaleX = 1.0f;
				float scaleY = 1.0f;
				// Example: a 100x50 drawable in an 80x80 button gives scales 0.8 and 1.6; the
				// smaller, 0.8, is used for both, giving 80x40.
				if (intrinsicWidth > width || intrinsicHeight > height) {
					scaleX = (float)(width) / intrinsicWidth;
					scaleY = (float)(height) / intrinsicHeight;
					float scale = Math.min (scaleX, scaleY);
					scaleX = scale;
					scaleY = scale;
				}
				
				// The added 0.5 rounds instead of truncating; in the example left is 0 and top is
				// (int)(0.5 + 20) = 20.
				int left = (int)(0.5f + 0.5f * (width - scaleX * intrinsicWidth));
				int top = (int)(0.5f + 0.5f * (height - scaleY * intrinsicHeight));
				
				buttonDrawable.setBounds(left, top, (int)(scaleX * intrinsicWidth + left), (int)(scaleY * intrinsicHeight + top));
				buttonDrawable.draw(canvas);
			}
		}
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked (checked);
		setTextColor (TEXT_COLORS[checked ? 1 : 0]);
	}}
