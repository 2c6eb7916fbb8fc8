/*
 * Draws a row of steps in equal-width cells, each with a centred icon (or a circle) and its name
 * below, plus lines joining neighbouring icons. Callers chain the setters and then call build to
 * request layout and a redraw. onMeasure sizes the height from a 16dp icon, two text heights and
 * the padding. onDraw reads the current steps and styles on every pass.
 */
package com.cyrotor.cces.view.stepview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 水平步骤条：每步一个图标和名称，图标之间以分割线相连。
 * 已完成的步骤用已完成的图标、线色和字色，最后一个已完成的步骤用当前图标。
 */
public class HorizontalStepView extends View {

	/**
	 * Never null, because setSteps swaps null for an empty list. The given list is kept as is, so
	 * later changes to it show on the next draw.
	 */
	private List<StepItem> steps = new ArrayList<StepItem>();
	/**
	 * This is not a pixel value: onDraw divides it by 7 and keeps at least 1px. The default 2
	 * gives 1px, and 14 gives 2px.
	 */
	private int completedLineHeight = 2;
	private int completedLineColor = Color.WHITE;
	private int uncompletedLineColor = Color.GRAY;
	private int completedTextColor = Color.WHITE;
	private int uncompletedTextColor = Color.GRAY;
	/**
	 * Any icon may be left null; onDraw then draws a circle in the step's line colour in its
	 * place.
	 */
	private Drawable completedIcon;
	private Drawable uncompletedIcon;
	private Drawable currentIcon;

	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public HorizontalStepView(Context context) {
		this(context, null);
	}

	public HorizontalStepView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HorizontalStepView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
	}

	public HorizontalStepView setSteps(List<StepItem> steps) {
		this.steps = steps == null ? new ArrayList<StepItem>() : steps;
		return this;
	}

	/** 已完成分割线的高度（画线时按七分之一换算为像素，至少 1px） */
	public HorizontalStepView setCompletedLineHeight(int height) {
		this.completedLineHeight = height;
		return this;
	}

	public HorizontalStepView setCompletedLineColor(int color) {
		this.completedLineColor = color;
		return this;
	}

	public HorizontalStepView setUncompletedLineColor(int color) {
		this.uncompletedLineColor = color;
		return this;
	}

	public HorizontalStepView setCompletedTextColor(int color) {
		this.completedTextColor = color;
		return this;
	}

	public HorizontalStepView setUncompletedTextColor(int color) {
		this.uncompletedTextColor = color;
		return this;
	}

	public HorizontalStepView setCompletedIcon(Drawable icon) {
		this.completedIcon = icon;
		return this;
	}

	public HorizontalStepView setUncompletedIcon(Drawable icon) {
		this.uncompletedIcon = icon;
		return this;
	}

	public HorizontalStepView setCurrentIcon(Drawable icon) {
		this.currentIcon = icon;
		return this;
	}

	/** 按已设置的步骤与样式重新布局并绘制 */
	public void build() {
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int iconSize = iconSize();
		// The wanted height is the icon plus two text heights plus the vertical padding. For
		// example, at density 2 the 16dp icon is 32px and 12sp text is 24px, so 32 + 48 = 80px
		// before padding.
		int wanted = iconSize + (int) (textPaint.getTextSize() * 2) + getPaddingTop() + getPaddingBottom();
		// Width is taken from the spec as given, even for wrap_content, so the bar spans whatever
		// width the parent offers.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
	}

	private int iconSize() {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = steps.size();
		// With no steps nothing is drawn, which also keeps the cell width from dividing by zero.
		if (count == 0) return;
		int left = getPaddingLeft();
		int usable = getWidth() - left - getPaddingRight();
		// For example, 300px over 4 steps gives 75px cells with centres at 37.5, 112.5, 187.5 and
		// 262.5 past the left padding.
		float cell = usable / (float) count;
		int iconSize = iconSize();
		float iconTop = getPaddingTop();
		float centerY = iconTop + iconSize / 2f;
		// This holds the last step in state 1, or -1 when none is completed, in which case no step
		// gets the current icon.
		int lastCompleted = -1;
		for (int i = 0; i < count; i++) {
			if (steps.get(i).getState() == 1) lastCompleted = i;
		}
		linePaint.setStrokeWidth(Math.max(1f, completedLineHeight / 7f));
		// Each line runs from the right edge of icon i to the left edge of icon i+1. It takes the
		// completed colour when the step it leads into is completed.
		for (int i = 0; i < count - 1; i++) {
			float x1 = left + cell * i + cell / 2f + iconSize / 2f;
			float x2 = left + cell * (i + 1) + cell / 2f - iconSize / 2f;
			linePaint.setColor(steps.get(i + 1).getState() == 1 ? completedLineColor : uncompletedLineColor);
			canvas.drawLine(x1, centerY, x2, centerY, linePaint);
		}
		for (int i = 0; i < count; i++) {
			StepItem step = steps.get(i);
			boolean done = step.getState() == 1;
			float cx = left + cell * i + cell / 2f;
			// The current icon replaces only the last completed step's icon, and only when it is
			// set; every other step picks its icon by its own state.
			Drawable icon = i == lastCompleted && currentIcon != null ? currentIcon : (done ? completedIcon : uncompletedIcon);
			if (icon != null) {
				icon.setBounds((int) (cx - iconSize / 2f), (int) iconTop, (int) (cx + iconSize / 2f), (int) iconTop + iconSize);
				icon.draw(canvas);
			} else {
				// The colour is reset for each step because the line loop left linePaint at the
				// last segment's colour.
				linePaint.setColor(done ? completedLineColor : uncompletedLineColor);
				canvas.drawCircle(cx, centerY, iconSize / 2f, linePaint);
			}
			textPaint.setColor(done ? completedTextColor : uncompletedTextColor);
			String name = step.getName() == null ? "" : step.getName();
			// The baseline sits 1.3 text sizes below the icon, inside the two text heights that
			// onMeasure reserves.
			canvas.drawText(name, cx, iconTop + iconSize + textPaint.getTextSize() * 1.3f, textPaint);
		}
	}
}
