/*
 * Extends WebView so that, while canMove is set, the user can pull the whole view past the top or
 * bottom edge of the page, and it slides back when the touch ends. onScrollChanged tracks whether
 * the page is at its top or bottom. dispatchTouchEvent shifts the view's layout by half of each
 * finger movement, and onLayout refreshes the rectangle the next shift starts from. onTouchEvent
 * re-pins the content after a pulled view is pushed back, and every event still reaches WebView,
 * so normal scrolling keeps working.
 */
package com.cyrotor.cces.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;

public class SpringBackWebView extends WebView {

    private Rect originalRect = new Rect(); // 矩形(用于判断是否需要动画)
    private boolean canMove = false;
    /**
     * Both start true, so before the first scroll change a pull in either direction is allowed.
     */
    private boolean atTop = true, atBottom = true;// 是否在顶部或者是底部
    private int webContentHeight;
    private float lastTouchY;
    /**
     * 1 asks onTouchEvent to scroll the page to its top, -1 to its bottom, and 0 to do nothing.
     */
    private int pendingScroll;
public SpringBackWebView(Context context) {
    super(context);
}

public SpringBackWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
}

public SpringBackWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
}




    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled;
        if (!canMove)
            handled = super.dispatchTouchEvent(ev);
        else {
            boolean isMove = true;
            switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                final float y = ev.getY();
                // lastTouchY is refreshed on every event, so this is the movement since the
                // previous event. Example: a move from 500 to 540 gives yMoved 40 and yScrolled
                // 20, which shifts an undisplaced view at the top down to top 20.
                final int yMoved = (int) (y - lastTouchY);
                final int yScrolled = (int) (yMoved * 0.5f);
                int top = originalRect.top + yScrolled;
                int bottom = originalRect.bottom + yScrolled;
                // A displaced view shifts further or back, snapping to 0 rather than crossing it;
                // an undisplaced view moves only when pulled down at the top or up at the bottom.
                if( originalRect.top != 0 || !(atTop || atBottom)) {
                    if( originalRect.top > 0) {
                        if( originalRect.top + yScrolled < 0) {
                            top = 0;
                            bottom = getHeight();
                        }
                        if( yScrolled<0) {
                            // Pushing a pulled-down view back up would also scroll the page, so
                            // onTouchEvent returns it to the top after WebView has handled the
                            // event.
                            pendingScroll = 1;
                        }
                    } else if(originalRect.top < 0) {
                        if( originalRect.top + yScrolled > 0) {
                            top = 0;
                            bottom = getHeight();
                        }
                        if( yScrolled >0) {
                            pendingScroll = -1;
                        }
                    } else {
                        isMove = false;
                    }
                } else {
                    if(!((atTop && yMoved > 0) || (atBottom && yMoved < 0)))
                        isMove = false;
                }

                if (isMove) {
                    // 改变布局
                    this.layout(originalRect.left, top, originalRect.right,
                            bottom);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                if (originalRect.top != 0) {
                    // The animation runs from the current offset to 0 while the layout is reset to
                    // top 0 at once, so the view is already in place and only appears to slide
                    // back over 300 ms.
                    TranslateAnimation animation = new TranslateAnimation(0, 0,
                            getTop(), 0);
                    animation.setDuration(300);
                    startAnimation(animation);
                    this.layout(originalRect.left,0, originalRect.right,
                            getHeight());
                }
                break;
            default:
                break;
            }
            lastTouchY = ev.getY();
            handled = super.dispatchTouchEvent(ev);
        }
        return handled;
    }

    public float getwebviewHight() {
        // Returns the height from the last scroll change, which is 0 before any scroll change.
        return webContentHeight;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // This also runs after the layout change made during a move, so originalRect follows the
        // displaced position and each move adds to the current offset.
        originalRect.set(getLeft(), getTop(), getRight(), getBottom());
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        webContentHeight = (int) Math.floor(getContentHeight() * getScale());// 获取的是网页的真实高度
        int currentHeight = getScrollY() + getHeight();
        // Example: a scaled content height of 2000, a view height of 800 and scrollY 1195 leave 5
        // px, which is under the 10 px margin, so the page counts as at the bottom.
        if (webContentHeight - currentHeight < 10) {
            atBottom = true;
        } else {
            atBottom = false;
        }

        if (getScrollY() == 0) {
            atTop = true;
        } else {
            atTop = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final boolean touchEvent = super.onTouchEvent(ev);
        if( canMove) {
            // Runs after WebView has handled the event so that WebView's own scrolling does not
            // undo this reset; the flag is cleared each time.
            if( pendingScroll == 1){
                scrollTo(0,0);
            } else if( pendingScroll == -1) {
                scrollTo(0,webContentHeight-getHeight());
            }
            pendingScroll = 0;
        }
        return touchEvent;
    }

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }



}
