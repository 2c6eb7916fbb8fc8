/*
 * Lets a WebView be dragged past its top or bottom scroll edge and spring back when released, but
 * only after setCanMove(true). onScrollChanged records whether the content is at its top or bottom
 * edge. dispatchTouchEvent reads those flags to shift the whole view by half the finger's travel
 * through layout(). onLayout copies the resulting bounds into layoutRect, which the next event
 * reads as the current offset. onTouchEvent then runs after the WebView's own scrolling and may
 * pin the content to an edge.
 */
package com.alvafen.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;

public class MyWebViewCanSpringBack extends WebView {

	/**
	 * Y of the previous touch event, used to turn each move into a relative step.
	 */
	private float lastTouchY;
	/**
	 * Content height in pixels after scaling, refreshed on every scroll change.
	 */
	private int contentHeight;

	/**
	 * 1 pins the content to the top, -1 pins it to the bottom, 0 does nothing; consumed and reset
	 * by onTouchEvent.
	 */
	private int pendingBounce;
	private boolean atTop = true;
	private boolean atBottom = true;

	/**
	 * Mirrors the view's current bounds, so top is the drag offset: 0 at rest, positive when
	 * pulled down, negative when pushed up.
	 */
	private Rect layoutRect = new Rect();
	private boolean canMove = false;

	public MyWebViewCanSpringBack(Context context) {
		super(context);

	}

	public MyWebViewCanSpringBack(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public MyWebViewCanSpringBack(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!canMove) {
			return super.dispatchTouchEvent(ev);
		} else {

			boolean handled = true;
			switch (ev.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					// Example: after a 40 px downward drag top is 20, so the view animates from 20
					// back to 0 over 300 ms and is laid out at 0 again.
					if (layoutRect.top != 0) {

						TranslateAnimation trans = new TranslateAnimation(0, 0, this.getTop(), 0);
						trans.setDuration(300);
						this.startAnimation(trans);
						layout(layoutRect.left, 0, layoutRect.right, getHeight());

					}

					break;

				case MotionEvent.ACTION_MOVE:
					int deltaY = (int) (ev.getY() - lastTouchY);
					// The view moves half as far as the finger, giving the pull resistance.
					int deltaYShow = (int) (deltaY * 0.5f);
					int newTop = layoutRect.top + deltaYShow;
					int newBottom = layoutRect.bottom + deltaYShow;
					// At rest, a drag starts only when pulling down at the top or up at the
					// bottom; any other direction leaves the view where it is.
					if (layoutRect.top == 0 && (atTop || atBottom)) {
						if (atTop && deltaY > 0) {
							handled = true;
						} else if (atBottom && deltaY < 0) {
							handled = true;
						} else {
							handled = false;
						}

					} else if (layoutRect.top > 0) {
						// Clamp so a reversing drag stops at the resting position instead of
						// overshooting to the other side.
						if (layoutRect.top + deltaYShow < 0) {
							newTop = 0;
							newBottom = getHeight();
						}
						if (deltaYShow < 0) {
							// Moving back up while pulled down: the content is held at its top so
							// the WebView's own scroll from this move does not show.
							pendingBounce = 1;
						}
					} else if (layoutRect.top < 0) {
						if (layoutRect.top + deltaYShow > 0) {
							newTop = 0;
							newBottom = getHeight();
						}
						if (deltaYShow > 0) {
							pendingBounce = -1;
						}
					} else {
						handled = false;
					}

					if (handled) {
						layout(layoutRect.left, newTop, layoutRect.right, newBottom);
					}
					break;

			}
			// Updated for every action, so the next move measures from this event.
			this.lastTouchY = ev.getY();

			// Pass event to WebView
			return super.dispatchTouchEvent(ev);
		}
	}

	/**
	 * Returns the value cached by the last scroll change, which is 0 before any scroll.
	 */
	public float getwebviewHight() {
		return contentHeight;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		layoutRect.set(getLeft(), getTop(), getRight(), getBottom());
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		contentHeight = (int) (getContentHeight() * getScale());

		// Within 10 px of the end counts as the bottom, allowing for rounding of the scaled
		// height.
		if (contentHeight - (getHeight() + getScrollY()) < 10) {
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
		boolean retval = super.onTouchEvent(ev);

		if (canMove) {
			if (pendingBounce == 1) {
				scrollTo(0, 0);
			} else if (pendingBounce == -1) {
				// Scrolls to the last screenful of content.
				scrollTo(0, contentHeight - getHeight() * 1);
			}
			pendingBounce = 0;

		}
		return retval;
	}

	public void setCanMove(boolean canMove) {
		this.canMove = canMove;
	}
}
