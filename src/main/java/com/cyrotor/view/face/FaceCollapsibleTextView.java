/*
 * Shows text in a vertical layout with a toggle underneath. setDesc first lays the text out in
 * full, and after layout clips it to MAX_LINES and shows the toggle only if the text ran longer.
 * Clicks on the toggle flip between full and clipped text.
 */
package com.cyrotor.view.face;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 可收起的长文：超过 MAX_LINES 行时收起，并显示“全文/收起”切换。
 */
public class FaceCollapsibleTextView extends LinearLayout implements View.OnClickListener {

    private static final int MAX_LINES = 5;

    private TextView descView;
    private TextView toggleView;
    private boolean expanded;

    public FaceCollapsibleTextView(Context context) {
        this(context, null);
    }

    public FaceCollapsibleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        descView = new TextView(context);
        descView.setTextColor(Color.parseColor("#3a3a3a"));
        // A LinkMovementMethod subclass, so clickable spans in the text respond to taps.
        descView.setMovementMethod(new FaceMovementMethod());
        addView(descView);
        toggleView = new TextView(context);
        toggleView.setTextColor(Color.parseColor("#3c6fb5"));
        toggleView.setVisibility(GONE);
        toggleView.setOnClickListener(this);
        addView(toggleView);
    }

    public void setDesc(CharSequence desc) {
        expanded = false;
        // The limit is lifted first so the posted check counts every line of the new text, not a
        // limit left over from the previous text.
        descView.setMaxLines(Integer.MAX_VALUE);
        descView.setText(desc);
        toggleView.setVisibility(GONE);
        // Posted because the line count is only known after the view has laid out the new text.
        descView.post(new Runnable() {
            @Override
            public void run() {
                if (descView.getLineCount() > MAX_LINES) {
                    descView.setMaxLines(MAX_LINES);
                    toggleView.setText("全文");
                    toggleView.setVisibility(VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The toggle appears only after setDesc has reset expanded to false, so the first click
        // always expands.
        expanded = !expanded;
        descView.setMaxLines(expanded ? Integer.MAX_VALUE : MAX_LINES);
        toggleView.setText(expanded ? "收起" : "全文");
    }
}
