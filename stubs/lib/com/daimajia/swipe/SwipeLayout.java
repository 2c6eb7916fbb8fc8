/*
 * Stand-in for daimajia's AndroidSwipeLayout SwipeLayout (com.daimajia.swipe), which no registry
 * serves. Written from the app's callers: a FrameLayout whose first child is the bottom view
 * (e.g. a delete button) and whose last child is the surface; dragging the surface to the left
 * reveals the bottom view, and close(boolean) closes it again. The bottom view stays in place
 * (LayDown, the one show mode the app sets).
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    public enum ShowMode {
        LayDown
    }

    /** Told when the layout opens or closes. */
    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private float downX, downY;
    private float startOffset;
    private boolean dragging;
    private boolean open;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** LayDown, the one mode, is how this layout always shows. */
    public void setShowMode(ShowMode mode) {
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    private View surface() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private View bottom() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    private int dragDistance() {
        View b = bottom();
        return b == null ? 0 : b.getWidth();
    }

    private float getOffset() {
        View s = surface();
        return s == null ? 0 : s.getTranslationX();
    }

    private void applyOffset(float offset) {
        View s = surface();
        if (s == null) {
            return;
        }
        s.setTranslationX(Math.max(-dragDistance(), Math.min(0, offset)));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View b = bottom();
        if (b != null) {
            // the bottom view sits at the right edge
            int w = b.getMeasuredWidth();
            b.layout(right - left - w, b.getTop(), right - left, b.getBottom());
        }
        applyOffset(open ? -dragDistance() : 0);
    }

    public void open(boolean smooth) {
        setOpen(true, smooth);
    }

    public void close(boolean smooth) {
        setOpen(false, smooth);
    }

    private void setOpen(boolean toOpen, boolean smooth) {
        View s = surface();
        float target = toOpen ? -dragDistance() : 0;
        if (s != null && smooth) {
            s.animate().translationX(target).setDuration(200).start();
        } else {
            applyOffset(target);
        }
        if (open != toOpen) {
            open = toOpen;
            for (SwipeListener l : new ArrayList<>(listeners)) {
                if (toOpen) {
                    l.onOpen(this);
                } else {
                    l.onClose(this);
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = getOffset();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && dragDistance() > 0) {
                    dragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = getOffset();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    applyOffset(startOffset + ev.getX() - downX);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    setOpen(getOffset() < -dragDistance() / 2f, true);
                }
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
