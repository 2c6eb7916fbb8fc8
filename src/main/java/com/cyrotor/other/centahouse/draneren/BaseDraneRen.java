/*
 * Slides a content view into and out of a host FrameLayout by animating the container's scroll
 * offset while fading a black scrim behind it. show() builds the content once through the
 * subclass's createView(), sizes it to the container (clamped by min and max heights when they are
 * non-zero), places it off-screen and posts an AnimationTask that steps every 10 ms on a Handler
 * until 300 ms have passed. animateHide() measures where the content sits now and runs the reverse
 * animation, timed to the distance left, then calls hide(), which resets the container. Each new
 * animation sets the previous task's cancelled flag, so an older task stops at its next step.
 */
package com.cyrotor.other.centahouse.draneren;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.cyrotor.other.centahouse.util.KeyboardUtils;

public abstract class BaseDraneRen {
	public enum Direction {
		Up, Down,
	}
	public static final int scrimColor = Color.argb(128, 0, 0, 0);
	private Interpolator interpolator = new AccelerateDecelerateInterpolator();

	protected Context context;
	private Handler handler = new Handler();
	protected FrameLayout container;
    protected View contentView;

    private Direction direction;
	private int slideDistance;
	private AnimationTask animationTask;
	
	protected int containerHeight;
	private int maxHeight;
	private int minHeight;
	protected int contentHeight;

	
	/**
	 * Builds black with the given alpha; the long is cast to int, so callers pass 0 to 255, where
	 * 0 is clear and 128 is the full scrim used here.
	 */
	public static final int alphaColor(long alpha) {
		return Color.argb((int) alpha, 0, 0, 0);
	}

	/**
	 * Returns the container to its idle state (hidden, no scrim, no outside-click handler, no
	 * children), so the next show() starts from nothing.
	 */
	public static void resetLayout(FrameLayout panel) {
		panel.setVisibility(View.INVISIBLE);
		panel.setBackgroundDrawable(null);
		panel.setOnClickListener(null);
		panel.removeAllViews();
	}
	
	
	/**
	 * Starts with Direction.Up, which slides the content in from the bottom; min and max heights
	 * stay 0, which means no clamp.
	 */
	public BaseDraneRen(Context context, FrameLayout container) {
		super();
		this.context = context;
		this.container = container;
		this.direction = Direction.Up;
	}

	protected abstract View createView();
	
	/**
	 * Maps elapsed time to eased progress; e.g. 150 of 300 ms is 0.5 on the input side, and the
	 * accelerate-decelerate curve also returns 0.5 there. The tasks below take their finished
	 * branch first, so a zero duration never reaches this division.
	 */
	public float getProgress(long msecs, long duration) {
		return interpolator.getInterpolation((float)msecs / duration);
	}
	
	/**
	 * Height the content is sized to before clamping; subclasses may override it.
	 */
	protected int getContainerHeight() {
		return container.getHeight();
	}
	
	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	protected void onClickOutside() {
		animateHide();
	}

	public void show() {
		// Clears any earlier content and cancels a running task first, so show() may be called
		// again while the panel is open.
		hide();

		if (animationTask != null) {
			animationTask.cancelled = true;
		}

		container.removeAllViews();
		
		// The content view is created once and reused on later shows, so state a subclass builds
		// in createView() survives a hide.
		if (contentView == null) {
			contentView = createView();
		}
		
		contentHeight = getContainerHeight();
			
		// A zero min or max means no bound; e.g. a 1200 px container with maxHeight 800 gives
		// contentHeight 800.
		if (minHeight != 0 && contentHeight < minHeight) {
			contentHeight = minHeight;
		}
		if (maxHeight != 0 && contentHeight > maxHeight) {
			contentHeight = maxHeight;
		}
		slideDistance = contentHeight;
		containerHeight = container.getHeight();
		container.setVisibility(View.VISIBLE);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// Down starts scrolled by +contentHeight, so the top-anchored content sits above the top
		// edge; Up anchors it to the bottom and scrolls by -contentHeight, so it starts below the
		// bottom edge.
		switch (direction) {
		case Down:
			container.scrollTo(0, contentHeight);
			break;
		default:
			container.scrollTo(0, -contentHeight);
			params.gravity = Gravity.BOTTOM;
			break;
		}
		
		container.addView(contentView, params);
		container.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickOutside();
			}
		});
		
		animationTask = new AnimationTask() {
			public void run() {
				if (cancelled)
					return;
				
				// If something else hid the container mid-animation, stop and fully reset rather
				// than animate an invisible view.
				if (container.getVisibility() != View.VISIBLE) {
					cancelled = true;
					hide();
					return;
				}

				// The start time is taken on the first run rather than when the task is posted, so
				// queue delay does not shorten the animation.
				if (startTime == 0)
					startTime = System.currentTimeMillis();

				long timeElapsed = System.currentTimeMillis() - startTime;

				if (timeElapsed >= duration) {
					container.setBackgroundColor(alphaColor(128));
					container.scrollTo(0, 0);
					cancelled = true;
				} else {
					float progress = getProgress(timeElapsed, duration);
					// E.g. slideDistance 800 at progress 0.25 gives slide 200, so Up scrolls to
					// -600 and the scrim alpha becomes 32.
					int slide = (int) (slideDistance * progress);
					container.setBackgroundColor(alphaColor((int) (progress * 128 + 0.5f)));
					switch (direction) {
					case Down:
						container.scrollTo(0, slideDistance - slide);
						break;
					default:
						container.scrollTo(0, -slideDistance + slide);
						break;
					}
					handler.postDelayed(this, 10);
				}
			}
		};
		animationTask.duration = 300;
		handler.post(animationTask);
		
	}

	public void animateHide() {
		if (animationTask != null) {
			animationTask.cancelled = true;
		}
		
		int[] top = new int[2];
		container.getLocationOnScreen(top);
		int[] bottom = new int[2];
		contentView.getLocationOnScreen(bottom);
		
		// The offset of the content's top from the container's top, in screen coordinates, tells
		// how far the content still has to travel: Down needs contentHeight + offset to clear the
		// top edge, and Up needs containerHeight - offset to clear the bottom. E.g. Up with a 1200
		// px container fully showing 800 px of content at offset 400 gives 800.
		switch (direction) {
		case Down:
			slideDistance = contentHeight + (bottom[1] - top[1]);
			container.scrollTo(0, contentHeight - slideDistance);
			break;
		default:
			slideDistance = container.getHeight() - (bottom[1] - top[1]);
			container.scrollTo(0, -contentHeight + slideDistance);
			break;
		}
		
		animationTask = new AnimationTask() {
			public void run() {
				if (cancelled)
					return;
				
				if (container.getVisibility() != View.VISIBLE) {
					cancelled = true;
					hide();
					return;
				}

				if (startTime == 0)
					startTime = System.currentTimeMillis();

				long timeElapsed = System.currentTimeMillis() - startTime;

				if (timeElapsed >= duration) {
					container.setBackgroundColor(alphaColor(0));
					container.scrollTo(0, -contentHeight);
					hide();
					cancelled = true;
				} else {
					float progress = getProgress(timeElapsed, duration);
					int slide = (int) (slideDistance * progress + 0.5f);
					// The scrim starts at the share of 128 matching the distance left and fades to
					// 0; e.g. 200 of 800 px left starts it at 32.
					container.setBackgroundColor(alphaColor((int) ((1 - progress) * (slideDistance * 128 / contentHeight) + 0.5f)));
					switch (direction) {
					case Down:
						container.scrollTo(0, contentHeight - slideDistance + slide);
						break;
					default:
						container.scrollTo(0, -contentHeight + slideDistance - slide);
						break;
					}
					handler.postDelayed(this, 10);
				}
			}
		};
		// The duration is proportional to the distance left; e.g. 200 of 800 px gives 75 ms. A
		// zero contentHeight jumps straight to the finished state.
		if (contentHeight == 0) {
			animationTask.duration = 0;
		} else {
			animationTask.duration = 300 * slideDistance / contentHeight;
		}
		handler.post(animationTask);
		KeyboardUtils.hideKeyboard(context);
	}

	/**
	 * Stops any running animation and resets the container at once, with no animation, and also
	 * dismisses the soft keyboard.
	 */
	public void hide() {
		if (animationTask != null) {
			animationTask.cancelled = true;
		}
		resetLayout(container);
		KeyboardUtils.hideKeyboard(context);
	}		
	
	/**
	 * State for one animation run; a startTime of 0 means not yet started, and setting cancelled
	 * makes the next run return without touching the container.
	 */
	static abstract class AnimationTask implements Runnable {
		long duration;
		boolean cancelled;
		long startTime;
	}

}
