/*
 * Shows and hides a menu view inside a FrameLayout container. It scrolls the container from one
 * menu height away to zero and back, while fading a black shade behind the menu. show() builds the
 * view lazily through the subclass's createView() and places it according to the Direction. It
 * then posts a Runnable that the Handler reposts every 10 ms. hide() animates the menu away from
 * wherever it currently is. Each show(), hide() and hideImmediately() marks the current
 * AnimationTask finished, which ends that task's repost loop, so a new animation replaces the old
 * one.
 */
package com.cyrotor.bagencyold.old.pulldown;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.alvafen.task2.HttpTask;
import com.alvafen.util.ContextUtils;

public abstract class BaseDraneRen {

	public static enum Direction {
		Up, // 自下向上弹出
		Down, // 自上向下弹出
	}

	/**
	 * Frame-loop state: finished stops the repost chain on the next run, startTime is stamped on
	 * the first run (0 means not started yet), and duration is in ms.
	 */
	abstract static class AnimationTask implements Runnable {
		boolean finished;
		long startTime, duration;
	}

	public static final int SHADE_COLOR = Color.argb(128, 0, 0, 0);
	/**
	 * Black with alpha level, so 0 is clear and 128 matches SHADE_COLOR.
	 */
	public static final int shadeColor(long level) {
		return Color.argb((int) level, 0, 0, 0);
	}
	/**
	 * Resets the container to its closed state; both animation loops stop as soon as they see it
	 * is not VISIBLE.
	 */
	public static void hideLayout(FrameLayout layout) {
		layout.setVisibility(View.INVISIBLE);
		layout.setBackgroundDrawable(null);
		layout.setOnClickListener(null);
		layout.removeAllViews();
	}

	protected Context context;
	protected FrameLayout container;
	protected View contentView;
	protected int menuHeight;
	protected int containerHeight;
	private Direction direction;
	private int currentOffset;
	private Interpolator interpolator = new AccelerateDecelerateInterpolator();
	private Handler handler = new Handler();
	private AnimationTask animationTask;
	private int minHeight, maxHeight;

	public BaseDraneRen(Context context, FrameLayout container) {
		this.context = context;
		this.container = container;
		direction = Direction.Up;
	}

	// 自定义 progress 动画过渡插值器
	public float getProgress(long elapsed, long totalTime) {
		float progress = (float) elapsed / totalTime;
		return interpolator.getInterpolation(progress);
	}

	protected int getContainerHeight() {
		return container.getHeight();
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	protected abstract View createView();

	/**
	 * Cancels only a task that is non-null and not idle.
	 */
	public void cancelTask(HttpTask task){
		if(task!=null&&!task.isIdle()){
			task.cancel();
		}
	}
	
	/**
	 * A tap on the shaded container closes the menu with the animation; subclasses can override
	 * this.
	 */
	protected void onBackgroundClick() {
		hide();
	}

	public void show() {
		hideImmediately(); // 确保之前的不显示
		ContextUtils.hideSoftInput(context);

		if (animationTask != null) {
			animationTask.finished = true;
		}
		container.removeAllViews();

		if (contentView == null) {
			contentView = createView();
		}

		// minHeight and maxHeight clamp the height, and 0 means no bound, so with both at 0 the
		// menu is as tall as the container.
		menuHeight = getContainerHeight();
		if (minHeight != 0 && menuHeight < minHeight) {
			menuHeight = minHeight;
		}
		if (maxHeight != 0 && menuHeight > maxHeight) {
			menuHeight = maxHeight;
		}
		currentOffset = menuHeight;
		containerHeight = container.getHeight();
		container.setVisibility(View.VISIBLE);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// For Down, the scroll is +menuHeight, so the content starts above the container top. For
		// Up, the content is pinned to the bottom and the scroll is -menuHeight, so it starts
		// below the bottom edge.
		switch (direction) {
		case Down:
			container.scrollTo(0, menuHeight);
			break;
		default:
			container.scrollTo(0, -menuHeight);
			params.gravity = Gravity.BOTTOM;
			break;
		}

		container.addView(contentView, params);
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackgroundClick();
			}
		});

		animationTask = new AnimationTask() {
			@Override
			public void run() {
				if (!finished) {
					if (container.getVisibility() != View.VISIBLE) {
						finished = true;
						hideImmediately();
					} else {
						if (startTime == 0) {
							startTime = System.currentTimeMillis();
						}
						// Each frame moves the scroll toward 0 by progress × currentOffset and
						// raises the shade alpha to progress × 128, e.g. menuHeight 600 at
						// progress 0.5 gives a Down scroll of 300 and alpha 64.
						long elapsed = System.currentTimeMillis() - startTime;
						// The last frame snaps to scroll 0 and full shade, because the 10 ms steps
						// rarely land exactly on duration.
						if (elapsed >= duration) {
							container.setBackgroundColor(shadeColor(128));
							container.scrollTo(0, 0);
							finished = true;
						} else {
							float progress = getProgress(elapsed, duration);
							int yOffset = (int) (currentOffset * progress);
							container.setBackgroundColor(shadeColor((int) (progress * 128 + 0.5f)));
							switch (direction) {
							case Down:
								container.scrollTo(0, currentOffset - yOffset);
								break;
							default:
								container.scrollTo(0, -currentOffset + yOffset);
								break;
							}
							handler.postDelayed(this, 10);
						}
					}
				}
			}
		};
		animationTask.duration = 300L;
		handler.post(animationTask);
	}

	public void hide() {

		if (animationTask != null) {
			animationTask.finished = true;
		}
		ContextUtils.hideSoftInput(context);

		// For Up, the visible part of the menu is the gap between the container bottom and the
		// content top, for Down the part of the content below the container top, so a menu
		// interrupted mid-show closes from where it currently is.
		int[] location1 = new int[2];
		container.getLocationOnScreen(location1);
		int[] location2 = new int[2];
		contentView.getLocationOnScreen(location2);

		switch (direction) {
		case Down:
			currentOffset = menuHeight + location2[1] - location1[1];
			container.scrollTo(0, menuHeight - currentOffset);
			break;
		default:
			currentOffset = location1[1] + container.getHeight() - location2[1];
			container.scrollTo(0, -menuHeight + currentOffset);
			break;
		}

		// From here on, menuHeight is the content's own height, and the frame loop and duration
		// below use it.
		menuHeight = contentView.getHeight();

		animationTask = new AnimationTask() {
			@Override
			public void run() {
				if (!finished) {
					if (container.getVisibility() != View.VISIBLE) {
						finished = true;
						hideImmediately();
					} else {
						if (startTime == 0) {
							startTime = System.currentTimeMillis();
						}
						long elasped = System.currentTimeMillis() - startTime;
						if (elasped >= duration) {
							container.setBackgroundColor(shadeColor(0));
							container.scrollTo(0, -menuHeight);
							hideImmediately();
							finished = true;
						} else {
							float progress = getProgress(elasped, duration);
							int yOffset = (int) (currentOffset * progress + 0.5f); // +0.5 四舍五入
							// The shade starts at the visible share times 128 and falls to 0, e.g.
							// currentOffset 300 of menuHeight 600 starts at alpha 64.
							int level = (int) ((1 - progress) * (currentOffset * 128 / menuHeight) + 0.5f);
							container.setBackgroundColor(shadeColor(level));
							switch (direction) {
							case Down:
								container.scrollTo(0, menuHeight - currentOffset + yOffset);
								break;
							default:
								container.scrollTo(0, -menuHeight + currentOffset - yOffset);
								break;
							}
							handler.postDelayed(this, 10);
						}
					}
				}
			}
		};
		// Duration scales with the visible share: 600 of 600 pixels takes 300 ms, 150 of 600 takes
		// 75 ms. A height of 0 gives 0 ms, so the first frame finishes at once and the shade
		// formula, which divides by menuHeight, never runs.
		if (menuHeight == 0) {
			animationTask.duration = 0;
		} else {
			animationTask.duration = currentOffset * 300 / menuHeight;
		}
		handler.post(animationTask);
	}

	public void hideImmediately() {
		if (animationTask != null) {
			animationTask.finished = true;
		}
		hideLayout(container);
	}
}
