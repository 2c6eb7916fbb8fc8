package com.cyrotor.view.face;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 可点击的文字片段（人名等），点击时把 tag 交给监听者。
 */
public class FaceSpan extends ClickableSpan {

    public interface FaceSpanListener {
        void onSpanClick(View text, Object tag);
    }

    /** Set by a span click, so the click on the TextView that follows it is skipped once. */
    private static boolean spanClicked;

    private FaceSpanListener listener;
    private Object tag;

    public FaceSpan() {
    }

    public void setListener(FaceSpanListener listener) {
        this.listener = listener;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public void onClick(View widget) {
        spanClicked = true;
        if (listener != null) {
            listener.onSpanClick(widget, tag);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(Color.parseColor("#3c6fb5"));
        ds.setUnderlineText(false);
    }

    /** A TextView listener that ignores the click a span inside the text has already handled. */
    public static View.OnClickListener wrapClickListener(final View.OnClickListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spanClicked) {
                    spanClicked = false;
                    return;
                }
                listener.onClick(v);
            }
        };
    }
}
