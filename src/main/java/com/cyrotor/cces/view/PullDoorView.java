/*
 * A full-screen overlay layout that the user drags upward to slide away like a door, by scrolling
 * its own content. Touch events passed to handleTouch move the scroll offset directly, and on
 * release settle chooses between open and close. Each of those starts one of two Scrollers, whose
 * progress computeScroll applies frame by frame. scheduleClose starts a sleeping background thread
 * that later posts an open onto the main-thread Handler and notifies OnDoorSettledListener; a
 * cancelled flag lets a new touch or a reschedule abandon it.
 */
package com.cyrotor.cces.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public class PullDoorView extends RelativeLayout implements GestureDetector.OnGestureListener {

	/**
	 * Display size is read once in initView; screenHeight sets both the open threshold and the
	 * open scroll distance.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;

	private ImageView backgroundView;
	/**
	 * While a finger is down, redrawing is false, so computeScroll stops posting invalidates;
	 * autoClose, closeDelay and settleListener keep the last scheduleClose arguments so settle can
	 * reschedule with them.
	 */
	private boolean autoClose, opened = false, redrawing = true, hasBackground;
	private int closeDelay;
	private int startScrollY;
	/**
	 * currentScroller points at whichever of the two scrollers was started last, so computeScroll
	 * follows only that one.
	 */
	private Scroller currentScroller, bounceScroller, accelerateScroller;
	private CancellableRunnable scrollTask;
	private OnDoorSettledListener settleListener;
	private Handler handler = new Handler();

	private int downRawY = 0;
	private int upRawY;
	private int scrollDelta;

	private Context context;

	/**
	 * cancelled is volatile because the main thread sets it and the sleeping worker thread reads
	 * it.
	 */
	private static abstract class CancellableRunnable implements Runnable {

		protected volatile boolean cancelled;

		public CancellableRunnable(boolean cancelled) {
			this.cancelled = cancelled;
		}
	}

	public interface OnDoorSettledListener {

		public void onDoorSettled();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A negative velocityY is an upward fling; one faster than 300 px/s opens a closed door
		// regardless of drag distance.
		if (!isOpened() && velocityY < -300)
			open();
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public PullDoorView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public PullDoorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	@SuppressLint("NewApi")
    private void initView() {

		bounceScroller = new Scroller(context, new BounceInterpolator());
		accelerateScroller = new Scroller(context,
				new AccelerateInterpolator());

		// Starts on the bounce scroller so computeScroll has a scroller to query before any touch.
		currentScroller = bounceScroller;

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		screenHeight = outMetrics.heightPixels;
		screenWidth = outMetrics.widthPixels;
		this.setBackgroundColor(Color.argb(0, 0, 0, 0));
		if (hasBackground) {
			backgroundView = new ImageView(context);
			backgroundView.setBackgroundColor(Color.WHITE);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			backgroundView.setLayoutParams(params);
			backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
			addView(backgroundView);
		}
	}

	/**
	 * Marks the running task cancelled rather than interrupting its thread: the sleep still ends,
	 * but the posted open is skipped. Clearing the reference lets settle schedule a new task.
	 */
	private void cancelPendingTask() {
		if (scrollTask != null) {
			scrollTask.cancelled = true;
			scrollTask = null;
		}
	}

	/**
	 * 完成事件，初步决定是开，还是关
	 */
	public void settle() {
		// Worked example: screenHeight 1920 gives a threshold of 480, so a release at scrollY 600
		// opens, while 300 or any non-positive value closes back to 0.
		scrollDelta = getScrollY();
		boolean settleCallbackInvoked = false;
		if (scrollDelta > 0) {
			if (Math.abs(scrollDelta) > screenHeight / 4) {
				settleCallbackInvoked = true;
				open();
			} else {
				close();
			}
		} else {
			close();
		}

		// Only after a release that did not open, with autoClose off and no task pending, are the
		// last delay and listener reused to open automatically later.
		if ((!settleCallbackInvoked) && (!autoClose) && scrollTask == null)
			scheduleClose(closeDelay, autoClose, settleListener);
	}

	// 一定时间后自动拉开
	public void scheduleClose(final int delay, final boolean autoClose,
			final OnDoorSettledListener listener) {
		this.redrawing = true;
		// Replacing any pending task first keeps only one timer able to fire.
		this.cancelPendingTask();
		this.autoClose = autoClose;
		this.closeDelay = delay;
		this.settleListener = listener;
		scrollTask = new CancellableRunnable(false) {
			@Override
			public void run() {
				try {
					Thread.sleep(delay);
				} catch (Exception e) {
				}
				if (!cancelled) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Checked again on the main thread because cancellation can happen
							// between the sleep ending and this runnable running.
							if (cancelled)
								return;
							if (!bounceScroller.isFinished())
								bounceScroller.abortAnimation();
							if (!isOpened())
								open();
							if (listener != null)
								listener.onDoorSettled();
						}
					});
				}
			}
		};
		new Thread(scrollTask).start();
	}

	@SuppressWarnings("deprecation")
	public boolean handleTouch(MotionEvent event) {
		// Touches are ignored only when the door is open and autoClose is set; the event is
		// consumed in every case.
		if (!isOpened() || !autoClose) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 按下
				redrawing = false;
				// Stopping a running animation lets the finger take over from the current offset.
				if (!currentScroller.isFinished())
					currentScroller.abortAnimation();
				if (!autoClose)
					cancelPendingTask();
				downRawY = (int) event.getRawY();
				startScrollY = getScrollY();
				/* 以上为初始化部分 */
				break;
			case MotionEvent.ACTION_MOVE:
				// 移动
				upRawY = (int) event.getRawY();
				// Dragging up lowers rawY, so the delta is negative and scrollY grows. Down at
				// 1000 with startScrollY 0, then a move to 700, gives scrollY 300; dragging below
				// the start is clamped to 0.
				scrollDelta = upRawY - downRawY;
				int scrollY = startScrollY - scrollDelta;
				if (scrollY > 0)
					scrollTo(0, startScrollY - scrollDelta);
				else
					scrollTo(0, 0);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				// 放开
				redrawing = true;
				upRawY = (int) event.getRawY();
				settle();
				break;
			}
		}
		return true;
	}

	public boolean isOpened() {
		return opened;
	}

	public void open() {
		opened = true;
		if ((currentScroller != accelerateScroller)
				&& (!currentScroller.isFinished()))
			currentScroller.abortAnimation();
		currentScroller = accelerateScroller;
		// Scrolls a further full screen height from the current offset over 500 ms, for example
		// from 600 to 2520, moving the content entirely off screen.
		accelerateScroller.startScroll(0, getScrollY(), 0, screenHeight, 500);
		invalidate();
	}

	@Override
	public void computeScroll() {
		final Scroller scroller = currentScroller;
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			if (redrawing)
				postInvalidate();
		} else if (opened) {
			setVisibility(GONE);
		}
	}

	public void close() {
		if (currentScroller != bounceScroller
				&& (!currentScroller.isFinished()))
			currentScroller.abortAnimation();
		currentScroller = bounceScroller;
		// Bounces from the current offset back to 0 over 900 ms.
		bounceScroller.startScroll(0, getScrollY(), 0, -getScrollY(), 900);
		invalidate();
	}

}
