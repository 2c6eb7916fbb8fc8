/*
 * Reports the ScrollView's scroll position to an optional listener and leaves horizontal drags to
 * its children. computeScroll, which runs while drawing and during flings, passes the current x
 * and y to the listener set through setOnScroll, so it may repeat a position. initScroller reads
 * the private mScroller field by reflection; failures are only printed.
 */
package com.cyrotor.bagency.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import java.lang.reflect.Field;

public class MyScrollView extends ScrollView {

	private Object scroller;

	public MyScrollView(Context context) {
		super(context);

		initScroller();
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initScroller();
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initScroller();
	}

	private void initScroller() {
		try {
			Field field = ScrollView.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			scroller = field.get(MyScrollView.this);
		} catch (Exception e) {
			e.printStackTrace();

			System.out.println(e.toString() + " " + e.getMessage());
		}
	}

	@Override
	public void computeScroll() {
		super.computeScroll();

		if (scrollListener != null) {
			scrollListener.onScrollChanged(MyScrollView.this, getScrollX(), getScrollY());

		}
	}

    private float downX, downY, deltaY, deltaX;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                final float curX = ev.getX();
                final float curY = ev.getY();
                deltaX = curX - downX;
                deltaY = curY - downY;

                if (Math.abs(deltaX) > Math.abs(deltaY)) { // 横向滑动
                    return false;
                }
        }
        return super.onInterceptTouchEvent(ev);
    }

	public interface OnScrollListener {
		public void onScrollChanged(MyScrollView scroller, int x, int y);
	}

	private OnScrollListener scrollListener;

	public void setOnScroll(OnScrollListener l) {
		this.scrollListener = l;
	}
}
