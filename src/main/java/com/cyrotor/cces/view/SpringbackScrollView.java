/*
 * A scroll view that, when dragged down past its top edge, stretches a target child's layout
 * height instead of scrolling, then snaps it back on release. dispatchTouchEvent records at
 * touch-down whether the view sits at scroll offset 0. It then resizes target during moves and
 * restores its height from contentRect on up, cancel or outside, passing each event on to the
 * parent class afterward. Without a target, events pass straight through.
 */
package com.cyrotor.cces.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SpringbackScrollView extends MyScrollView {
    private Rect contentRect = new Rect();
    private Rect parentRect = new Rect();
    private boolean wasAtTop = false, wasAtBottom = false, stretched = false;
    private float downY;
    private View target;
    /**
     * This is the fraction of finger travel applied to the stretch: 0.5 means a 200 px drag adds
     * 100 px of height.
     */
    private float damping = 0.5f;

    /**
     * True when the view is scrolled to its top.
     */
    private boolean initScroller() {
        return this.getScrollY() == 0;
    }

    private boolean isAtBottom() {
        return false;
    }

    public SpringbackScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpringbackScrollView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled;
        if (target == null)
            handled = super.dispatchTouchEvent(ev);
        else {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // If the touch began away from an edge, each move re-samples the start point
                    // and edge state, so the stretch is measured from where the edge was reached
                    // rather than from the original down position.
                    if (!(wasAtTop || wasAtBottom)) {
                        downY = ev.getY();
                        wasAtTop = initScroller();
                        wasAtBottom = isAtBottom();
                        break;
                    }
                    final float y = ev.getY();
                    int yDistance = (int) (y - downY);
                    if ((yDistance > 0 && wasAtTop)
                            || (yDistance < 0 && wasAtBottom)
                            || (wasAtBottom && wasAtTop)) {
                        // 用户在上部向下滑动
                        // 或用户在底部向上滑动
                        // 试图撑开

                        int yScrolled = (int) (yDistance * damping);

                        // Worked example: with content top 0 and bottom 800, and parent bottom
                        // 1000, up to 200 px of extra height is allowed. A 600 px drag gives
                        // yScrolled 300, so the height is capped at 1000.
                        int height = contentRect.bottom - contentRect.top
                                + yScrolled;
                        if (yScrolled > parentRect.bottom - contentRect.bottom)
                            height = contentRect.bottom - contentRect.top
                                    + parentRect.bottom - contentRect.bottom;

                        target.getLayoutParams().height = height;
                        // Setting the params again makes the new height take effect through a
                        // fresh layout pass.
                        target.setLayoutParams(target.getLayoutParams());
                        stretched = true;
                    }

                    break;
                case MotionEvent.ACTION_DOWN:
                    wasAtTop = initScroller();
                    wasAtBottom = isAtBottom();
                    downY = ev.getY();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_UP:
                    if (stretched) {
                        // Restores the content rect's height and clears the edge flags so the next
                        // gesture starts fresh.
                        target.getLayoutParams().height = contentRect.bottom - contentRect.top;
                        target.setLayoutParams(target.getLayoutParams());
                        wasAtTop = false;
                        wasAtBottom = false;
                        stretched = false;
                    }
                    break;
            }
            // The event still reaches the parent scroll view after the stretch bookkeeping.
            handled = super.dispatchTouchEvent(ev);
        }
        return handled;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
