/*
 * A full-screen white cover that the user pulls upward to reveal what lies beneath it, or that
 * opens by itself after a delay. Touch events move the layout's scroll offset with the finger. On
 * release, a pull of more than a quarter of the screen height starts the accelerating open
 * animation; a shorter pull starts the bouncing close animation and, in manual mode, schedules the
 * delayed open again. computeScroll drives whichever scroller is current and hides the view once
 * an open finishes. scheduleOpen sets the delay, mode and listener that the touch path later
 * reuses.
 */
package com.alvafen.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public class PullDoorView extends RelativeLayout implements OnGestureListener {

	private Scroller bounceScroller;//回弹效果接口
	private Scroller accelerateScroller;//加速效果接口
	/**
	 * The scroller that computeScroll reads. openDoor and closeDoor switch it and abort the
	 * other's running animation, so only one animation moves the view at a time.
	 */
	private Scroller currentScroller;

	private GestureDetector gestureDetector;//手势检测对象
	private int screenWidth = 0;//屏幕宽
	private int screenHeight = 0;//屏幕高
	private int currentY;//当前Y轴
	private int downY = 0;//按下时的Y轴
	/**
	 * Negative means the finger moved up; for example, down at 800 and now at 500 gives -300.
	 */
	private int deltaY;//相对按下时的Y轴偏移
	private boolean opened = false;
	private ImageView coverImage;

	private Handler handler = new Handler();
	private DelayedRunnable mPendingTask;
	private int delayMillis;
	private boolean autoOpen;
	private Context context;
	private OnPullListener listener;

	public interface OnPullListener
	{
		void onFinish();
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
		gestureDetector = new GestureDetector(this);
		bounceScroller = new Scroller(context, new BounceInterpolator());
		accelerateScroller = new Scroller(context, new AccelerateInterpolator());
		currentScroller = bounceScroller;

		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
		// Alpha 0 makes the layout's own background fully transparent.
		setBackgroundColor(Color.argb(0, 0, 0, 0));

		coverImage = new ImageView(context);
		coverImage.setBackgroundColor(Color.WHITE);
		coverImage.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		coverImage.setScaleType(ScaleType.CENTER_CROP);
		addView(coverImage);
	}

	// 可取消的延时任务
	private abstract static class DelayedRunnable implements Runnable {
		protected volatile boolean cancelled;

		public DelayedRunnable(boolean cancelled) {
			this.cancelled = cancelled;
		}
	}

	/**
	 * Only sets the flag rather than stopping the thread; the sleeping thread and the posted UI
	 * runnable both check it. Clearing mPendingTask lets the touch path schedule a new task.
	 */
	private void cancelPendingTask() {
		if (mPendingTask != null) {
			mPendingTask.cancelled = true;
			mPendingTask = null;
		}
	}

	public void scheduleOpen(int delayMillis, boolean autoOpen, OnPullListener listener) {
		cancelPendingTask();
		this.autoOpen = autoOpen;
		this.delayMillis = delayMillis;
		this.listener = listener;

		// The delay runs on a background thread with sleep, and only the result is posted to the
		// UI thread; the flag is checked again there, so a task cancelled meanwhile does not open
		// the door.
		mPendingTask = new DelayedRunnable(false) {
			@Override
			public void run() {
				try {
					Thread.sleep(delayMillis);
				} catch (Exception e) {
				}

				if (!cancelled) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (cancelled) {
								return;
							}
							if (!bounceScroller.isFinished()) {
								bounceScroller.abortAnimation();
							}
							if (!isOpened()) {
								openDoor();
							}

							// The listener is notified even when the door was already open.
							if (listener != null) {
								listener.onFinish();
							}
						}
					});
				}
			}
		};
		new Thread(mPendingTask).start();
	}

	public boolean isOpened() {
		return opened;
	}

	public void openDoor() {
		opened = true;
		if (currentScroller != accelerateScroller) {
			if (!currentScroller.isFinished()) {
				currentScroller.abortAnimation();
			}
		}

		currentScroller = accelerateScroller;
		// Scrolls from the current offset by one full screen height over 500 ms; for example, from
		// 200 on a 1920 px screen it ends at 2120.
		accelerateScroller.startScroll(0, getScrollY(), 0, screenHeight, 500);
		invalidate();
	}

	public void closeDoor() {
		if (currentScroller != bounceScroller) {
			if (!currentScroller.isFinished()) {
				currentScroller.abortAnimation();
			}
		}
		currentScroller = bounceScroller;
		// A dy of minus the current offset brings the scroll back to 0 over 900 ms, with a bounce.
		bounceScroller.startScroll(0, getScrollY(), 0, -getScrollY(), 900);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// While the scroller runs, each frame applies its position and requests another frame;
		// once it has finished, an opened door sets the view to GONE.
		Scroller scroller = currentScroller;
		if (currentScroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		} else {
			if (opened) {
				setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (!isOpened()) {
			// Velocity is in pixels per second, and negative is upward, so a fast upward fling
			// opens the door whatever the pulled distance.
			if (velocityY < -300) {
				openDoor();
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Once the door is open in auto mode, every touch is consumed and ignored.
		if (isOpened() && autoOpen) {
			return true;
		}

		boolean handled = true;
		switch (event.getAction()) {
		// Stops any running animation so the drag continues from where the cover is now; in manual
		// mode it also cancels the pending delayed open while the user holds the cover.
		case MotionEvent.ACTION_DOWN:
			if (!currentScroller.isFinished()) {
				currentScroller.abortAnimation();
			}
			if (!autoOpen) {
				cancelPendingTask();
			}
			downY = (int) event.getY();
			gestureDetector.onTouchEvent(event);
			return true;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP:
			currentY = (int) event.getY();
			deltaY = currentY - downY;
			if (deltaY < 0) {
				// On a 1920 px screen the threshold is 480: a 500 px pull opens the door, while a
				// 400 px pull closes it again.
				if (Math.abs(deltaY) > screenHeight / 4) {
					openDoor();
					if (!autoOpen && listener != null) {
						listener.onFinish();
					}
				} else {
					closeDoor();
					handled = false;
				}
			} else {
				closeDoor();
				handled = false;
			}

			// After a closing release in manual mode, the delayed open is rescheduled, if none is
			// pending, with the last delay and listener.
			if (!handled && !autoOpen) {
				if (mPendingTask == null) {
					scheduleOpen(delayMillis, autoOpen, listener);
				}
			}

			break;
		case MotionEvent.ACTION_MOVE:
			currentY = (int) event.getY();
			deltaY = currentY - downY;
			if (deltaY < 0) {
				// Only upward drags move the cover, by exactly the distance pulled; downward drags
				// leave it where it is.
				scrollTo(0, -deltaY);
			}
			break;
		}
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

}
