/*
 * A HorizontalScrollView with no fading edges that takes over a touch gesture only when the base
 * class wants it and a GestureDetector judges the scroll more horizontal than vertical. All three
 * constructors build the same detector, so the view behaves alike however it is created.
 */
package com.cyrotor.cces.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class CustomHScrollView extends HorizontalScrollView
{
    private GestureDetector gestureDetector;

    public CustomHScrollView(Context context)
    {
        super(context);
        gestureDetector = new GestureDetector(new GestureScrollListener());

        setFadingEdgeLength(0);
    }

    public CustomHScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        gestureDetector = new GestureDetector(new GestureScrollListener());

        setFadingEdgeLength(0);
    }

    public CustomHScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(new GestureScrollListener());

        setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Because of &&, the detector is given the event only when the base class already asks to
        // intercept, and interception happens only if both agree.
        return super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev);
    }

    class GestureScrollListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // A scroll counts as horizontal when its x distance is larger in magnitude than its y
            // distance; equal distances return false.
            return Math.abs(distanceX) > Math.abs(distanceY);
        }
    }

}
