/*
 * Draws a border over a FrameLayout after its children are drawn, so the line sits on top of any
 * child that reaches the edge.
 */
package com.cyrotor.cces.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame with a thin grey border around it.
 */
public class BorderedFrame extends FrameLayout {

	private final Paint borderPaint = new Paint();

	public BorderedFrame(Context context) {
		this(context, null);
	}

	public BorderedFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.parseColor("#DDDDDD"));
		// The stroke is one dp wide but never under 1px; e.g. density 3 gives 3px and density 0.75
		// gives 1px.
		borderPaint.setStrokeWidth(Math.max(1f, context.getResources().getDisplayMetrics().density));
		setWillNotDraw(false);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// A stroke is centred on its path, so insetting by half its width keeps the whole line
		// inside the view's bounds.
		float half = borderPaint.getStrokeWidth() / 2f;
		canvas.drawRect(half, half, getWidth() - half, getHeight() - half, borderPaint);
	}
}
