/*
 * Static helpers that measure text pixel widths with a TextView's paint, plus a shared full-size
 * LinearLayout params instance and a layout id.
 */
package com.cyrotor.cces.util;

import android.text.TextPaint;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.R;

public abstract class TextMeasure {
	
	public static int measureTextWidth(TextView view, String text) {
		TextPaint textPaint=view.getPaint();
		// Adding 0.5f before the int cast rounds the float width to the nearest pixel.
		return (int) (textPaint.measureText(text) + 0.5f);
	}
	
	// 以等长的 '0' 串测量宽度
	public static int measureDigitWidth(TextView view, String text) {
        // Measuring '0's makes the width depend only on the text's length, not on which characters
        // it holds.
        TextPaint textPaint=view.getPaint();
		StringBuilder sb=new StringBuilder();
		for (int i=0, n=text.length(); i < n; i++)
			sb.append('0');
		return (int) (textPaint.measureText(sb.toString()) + 0.5f);
	}
	
	/**
	 * One instance is shared, so any change to its fields affects every view that uses it.
	 */
	public final static LinearLayout.LayoutParams fullParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	public static int contentId=R.id.__content_2;
}
