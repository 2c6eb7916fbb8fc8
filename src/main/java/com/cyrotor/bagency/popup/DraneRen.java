/*
 * Slides a subclass-built content view into a FrameLayout container over a darkening shade, and
 * slides it back out. show() builds the view once, sets a starting scroll offset of the full menu
 * height, then posts a Runnable that posts itself again every 10 ms, easing the scroll and shade
 * alpha over 300 ms. hide() measures from screen positions how much of the view is still visible,
 * then runs a shorter reverse animation and ends with dismiss(), which empties the container.
 * Before starting a new animation, each entry point marks the current one cancelled, so the stale
 * one stops on its next tick. Direction Up brings the view in from below, anchored to the bottom,
 * and Down brings it in from above.
 */
package com.cyrotor.bagency.popup;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.ContextUtils;

public abstract class DraneRen {
	public static enum Direction {
		Up,
		Down
	}
	
	public static final int SHADE_COLOR = Color.argb(128, 0, 0, 0);
	protected Context context;
	protected FrameLayout container;
	protected View contentView;
	protected int containerHeight;
	protected int menuHeight;
	/**
	 * Distance the current animation travels: the full menu height on show, only the visible part
	 * on hide.
	 */
	private int shownHeight;
	/**
	 * A min or max of zero means that bound is not applied.
	 */
	private int minHeight;
	private int maxHeight;
	private Interpolator interpolator = new AccelerateDecelerateInterpolator();
	private Direction direction;

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	/**
	 * totalTime must be non-zero; callers stop before calling this once elapsed time reaches the
	 * delay.
	 */
	public float interpolate(long currentTime, long totalTime) {
		return interpolator.getInterpolation((float) currentTime / totalTime);
	}
	
	/**
	 * value is taken as an alpha from 0 to 255 for a black shade.
	 */
	public static final int alphaToColor(long value){
		return Color.argb((int)value, 0, 0, 0);
	}
	
	public static void clearContainer(FrameLayout container){
		container.setVisibility(View.INVISIBLE);
		container.setBackgroundDrawable(null);
		container.setOnClickListener(null);
		container.removeAllViews();
	}
	
	public DraneRen(Context context, FrameLayout container) {
		super();
		this.context = context;
		this.container = container;
		direction = Direction.Up;
	}

	/**
	 * A null task or an idle task is left untouched.
	 */
	public void cancelTask(ApiAsyncTask task) {
		if (task != null && !task.isIdle()) {
			task.cancel();
		}
	}

	/**
	 * startTime of zero means the task has not run yet, and its first run records the clock; a
	 * true cancelled flag makes the next run do nothing.
	 */
	abstract static class AnimTask implements Runnable{
		boolean cancelled;
		long startTime;
		long delay;
	}

	private AnimTask animTask;
	private Handler handler = new Handler();
	
	protected int getContainerHeight(){
		return container.getHeight();
	}
	
	protected abstract View createContentView();

	/**
	 * By default, a tap on the shade around the content hides it.
	 */
	protected void onContainerClick(){
		hide();
	}
	
	public void show() {
		dismiss();
		if (animTask != null) {
			animTask.cancelled = true;
		}
		ContextUtils.hideSoftInput(context);
		container.removeAllViews();
		if (contentView == null) {
			contentView = createContentView();
		}
		//动画目标-计算内容高度
		menuHeight = getContainerHeight();
		if (minHeight != 0 && menuHeight < minHeight) {
			menuHeight = minHeight;
		}
		if (maxHeight != 0 && menuHeight > maxHeight) {
			menuHeight = maxHeight;
		}
		shownHeight = menuHeight;//上滑和下滑要显示的高度
		containerHeight = container.getHeight();
		
		//容器置可见
		container.setVisibility(View.VISIBLE);
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		switch (direction) {
		case Down:
			container.scrollTo(0, menuHeight);//容器初始滚动位置，由上向下
			break;
		case Up:
		default:
			// A negative scroll pushes the content down by menuHeight, just out of view, and
			// BOTTOM gravity keeps it resting at the bottom edge.
			container.scrollTo(0, -menuHeight);//容器初始滚动位置，由下向上
			layoutParams.gravity = Gravity.BOTTOM;
			break;
		}
		container.addView(contentView, layoutParams);
		
		container.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onContainerClick();
			}
		});
		
		animTask = new AnimTask() {
			
			@Override
			public void run() {
				if (!cancelled) {
					// If something else hid the container, the animation stops and everything is
					// cleared.
					if (container.getVisibility() != View.VISIBLE) {
						cancelled = true;
						dismiss();
						return;
					}
					
					if (startTime == 0) {
						startTime = System.currentTimeMillis();
					}
					
					long elapsedTime = System.currentTimeMillis() - startTime;
					if (elapsedTime >= delay) {
						// The last frame snaps to the exact rest position and the full shade,
						// since eased frames may stop short.
						container.setBackgroundColor(alphaToColor(128));
						container.scrollTo(0, 0);
						cancelled = true;
					} else {
						float radio = interpolate(elapsedTime, delay);
						// Example: shownHeight 600 and radio 0.5 give nextMargin 300, so Up
						// scrolls to -300 with an alpha of 64.
						int nextMargin = (int) (shownHeight * radio);
						int bgColor = alphaToColor((int)(0.5f + radio * 128));
						container.setBackgroundColor(bgColor);
						switch (direction) {
						case Down:
							container.scrollTo(0, shownHeight - nextMargin);
							break;
						case Up:
						default:
							container.scrollTo(0, -shownHeight + nextMargin);
							break;
						}
						handler.postDelayed(this, 10);
					}
				}
			}
		};
		animTask.delay = 300;

		handler.post(animTask);
	}
	
	public void hide() {
		if (animTask != null) {
			animTask.cancelled = true;
		}
		ContextUtils.hideSoftInput(context);
		int[] cy = new int[2];
		container.getLocationOnScreen(cy);
		int[] wy = new int[2];
		contentView.getLocationOnScreen(wy);

		switch (direction) {
		case Down:
			// wy[1]-cy[1] is the content top relative to the container; with Down, menuHeight 600
			// and an offset of -200, shownHeight is 400.
			shownHeight = menuHeight + (wy[1] - cy[1]);
			container.scrollTo(0, menuHeight - shownHeight);//容器初始滚动位置，由上向下
			break;
		case Up:
		default:
			// Example: a container 1000 high with the content top at 400 gives 600 visible.
			shownHeight = container.getHeight() - (wy[1] - cy[1]);
			container.scrollTo(0, -menuHeight + shownHeight);//容器初始滚动位置，由下向上
			break;
		}
		
		// From here, menuHeight is the content's own height, used as the full travel and as the
		// base for the shade.
		menuHeight = contentView.getHeight();

		animTask = new AnimTask() {

			@Override
			public void run() {
				if (!cancelled) {
					if (container.getVisibility() != View.VISIBLE) {
						cancelled = true;
						dismiss();
						return;
					}
					
					if (startTime == 0) {
						startTime = System.currentTimeMillis();
					}
					
					long elapsedTime = System.currentTimeMillis() - startTime;
					if (elapsedTime >= delay) {
						container.setBackgroundColor(alphaToColor(0));
						container.scrollTo(0, -menuHeight);
						dismiss();
						cancelled = true;
					} else {
						float radio = interpolate(elapsedTime, delay);
						int nextMargin = (int) (shownHeight * radio + 0.5f);
						// The starting alpha scales with the visible share, so 400 of 600 starts
						// at 85 rather than 128.
						int bgColor = alphaToColor((int)(0.5f + (1 - radio) * (shownHeight * 128 / menuHeight)));
						container.setBackgroundColor(bgColor);
						switch (direction) {
						case Down:
							container.scrollTo(0, menuHeight - shownHeight + nextMargin);
							break;
						case Up:
						default:
							container.scrollTo(0, -menuHeight + shownHeight - nextMargin);
							break;
						}
						handler.postDelayed(this, 10);
					}
				}
			}
		};
		if(menuHeight == 0){
			animTask.delay = 0;
		}else{
			// The duration scales the same way: 400*300/600 gives 200 ms, and a zero height
			// finishes on the first tick.
			animTask.delay = shownHeight * 300 / menuHeight;
		}
		
		handler.post(animTask);
	}
	
	/**
	 * Stops any animation at once and clears the container.
	 */
	public void dismiss(){
		if(animTask != null){
			animTask.cancelled = true;
		}
		clearContainer(container);
	}
}
