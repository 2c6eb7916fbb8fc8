/*
 * Shows a content panel inside a FrameLayout container by sliding it in from the bottom or top
 * edge while dimming the container behind it, and slides it back out on dismiss. The container is
 * scrolled, not the panel, and each animation is a Runnable posted to one handler every 10 ms.
 * Only one animation is live at a time: show, animateDismiss and hideImmediately each cancel the
 * previous one first. Subclasses supply the content view through createContentView, which show
 * calls once and then reuses.
 */
package app.draneren;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

public abstract class BaseDraneRen {

	/**
	 * Half-opaque black, the same shade the show animation ends on.
	 */
	public static final int scrimColor = Color.argb(128, 0, 0, 0);

	/**
	 * Black with the given alpha, used as the dimming backdrop; the show animation passes values
	 * from 0 to 128.
	 */
	public static final int shadeColor(long alpha) {
		return Color.argb((int) alpha, 0, 0, 0);
	}

	/**
	 * 单選
	 */
	public interface SelectListener {
		void onSelected(int pos);
	}

	/**
	 * 多選
	 */
	public interface CheckListener {
		void onCheckedChanged(boolean[] checked, int pos, boolean checkAll);
	}

	/**
	 * 条件选择
	 */
	public interface Matcher2<T> {

		boolean matches(String value, T data);

	}

	protected View contentView;

	/**
	 * 动画基类
	 */
	abstract static class AnimationTask implements Runnable {

		long startTime;
		long duration;
		boolean cancelled;

	}

	/**
	 * Returns the container to its hidden, empty state: invisible, with no dimming, no overlay
	 * click handler and no child views.
	 */
	public static void resetLayout(FrameLayout container) {

		container.setVisibility(View.INVISIBLE);
		container.setBackgroundDrawable(null);
		container.setOnClickListener(null);
		container.removeAllViews();

	}

	/**
	 * @param elapsed
	 * @param duration
	 * @return 插值后的进度
	 */
	public float getProgress(long elapsed, long duration) {
		// Linear fraction elapsed/duration passed through the accelerate-decelerate curve; e.g. 75
		// of 150 ms gives 0.5 in and 0.5 out, with slower movement near both ends.
		return interpolator.getInterpolation((elapsed / (float) duration));
	};

	enum Direction {
		Up, Down
	}

	/**
	 * Created with the object, so it runs each animation step on the thread that constructed it.
	 */
	private Handler handler = new Handler();

	/**
	 * The animation currently in flight, if any; it is cancelled before a new one replaces it.
	 */
	private AnimationTask animator;

	private Interpolator interpolator = new AccelerateDecelerateInterpolator();

	protected Context context;

	protected FrameLayout container;

	protected int containerHeight;

	/**
	 * Zero means no bound; show clamps the measured height into these limits.
	 */
	private int minHeight, maxHeight;
	protected int panelHeight;
	/**
	 * Distance in pixels the panel still has to travel in the current animation.
	 */
	private int currentOffset;
	/**
	 * Up slides the panel in from the bottom edge, Down from the top; the constructor defaults to
	 * Up.
	 */
	private Direction direction;

	public BaseDraneRen(Context context, FrameLayout container) {
		this.context = context;
		this.container = container;
		direction = Direction.Up;

	}

	/**
	 * @return 获得内容视图
	 */
	protected abstract View createContentView();

	/**
	 * 测量
	 */
	protected int measureContentHeight() {
		// Fixes the width to the container's and leaves the height unconstrained, so the result is
		// the content's natural height at that width.
		contentView.measure(View.MeasureSpec.makeMeasureSpec(container.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return contentView.getMeasuredHeight();
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	protected void setDirection(Direction direction) {
		this.direction = direction;
	}

	protected void onOverlayClick() {

		// Tapping the dimmed area outside the panel dismisses it; subclasses may override this.
		animateDismiss();

	}

	public void setMinHeight(int minHeight) {
		this.minHeight = minHeight;
	}

	public void hideImmediately() {

		// Stops the running animation first, so it cannot scroll or recolour the container after
		// the reset.
		if (animator != null) animator.cancelled = true;

		resetLayout(container);

	}

	/**
	 * 关闭动画
	 */
	public void animateDismiss() {

		if (animator != null) animator.cancelled = true;

		// The panel's on-screen top relative to the container tells how much of it is showing, so
		// a dismiss can start from a half-shown state.
		int[] containerLoc = new int[2];
		container.getLocationOnScreen(containerLoc);

		int limit;
		int[] loc = new int[2];

		contentView.getLocationOnScreen(loc);

		switch (direction) {
		case Down:
			// Down: fully shown means the panel top equals the container top, which gives
			// currentOffset = panelHeight and scroll 0. If the panel sits 30 px higher,
			// currentOffset is panelHeight - 30.
			currentOffset = panelHeight + (loc[1] - containerLoc[1]);
			container.scrollTo(0, panelHeight - currentOffset);
			break;

		default:
			limit = - panelHeight;
			// Up: take a 500 px container and a 200 px panel fully shown at top 300. Then
			// currentOffset = 500 - 300 = 200, and the scroll stays at 0.
			currentOffset = container.getHeight() - (loc[1] - containerLoc[1]);
			container.scrollTo(0, limit + currentOffset);
			break;
		}

		animator = new AnimationTask() {

			@Override
			public void run() {

				if (cancelled) return;

				if (container.getVisibility() != View.VISIBLE) {
					cancelled = true;
					hideImmediately();
					return;
				}

				// The start time is fixed on the first run, so any delay before the first post is
				// not counted.
				if (startTime == 0) startTime = System.currentTimeMillis();

				long et = System.currentTimeMillis() - startTime;

				// At the end it snaps to fully hidden and clears the container, so no partial
				// frame is left.
				if (et >= duration) {
					container.setBackgroundColor(shadeColor(0));
					container.scrollTo(0, -panelHeight);
					hideImmediately();
					cancelled = true;
					return;
				}

				float pro = getProgress(et, duration);

				int yOffset = (int) (currentOffset * pro + 0.5f);

				// 背景透明度
				long alpha = (int) (((currentOffset * 128 / panelHeight) * (1 - pro)) + 0.5f);
				container.setBackgroundColor(shadeColor((int) alpha));

				switch (direction) {
				case Down:
					container.scrollTo(0, panelHeight - currentOffset + yOffset);
					break;

				default:
					// yOffset grows from 0 to currentOffset, moving the scroll from its start
					// toward -panelHeight (+panelHeight for Down), which is off-screen.
					container.scrollTo(0, -panelHeight + currentOffset - yOffset);
					break;
				}

				handler.postDelayed(this, 10);

			}

		};

		// Scales 150 ms by the part still showing; e.g. a half-shown panel (currentOffset =
		// panelHeight/2) gets 75 ms.
		animator.duration = 150 * currentOffset / panelHeight;

		handler.post(animator);

	}

	public void show() {

		// Starts from a cleared container, so the cached content view is detached before it is
		// added again below.
		hideImmediately();

		if (animator != null) animator.cancelled = true;

		if (contentView == null) contentView = createContentView();

		panelHeight = measureContentHeight();

		// E.g. a measured 600 px with maxHeight 400 gives a 400 px panel; a zero limit is ignored.
		if (minHeight != 0 && panelHeight < minHeight) panelHeight = minHeight;

		if (maxHeight != 0 && panelHeight > maxHeight) panelHeight = maxHeight;

		currentOffset = panelHeight;

		containerHeight = container.getHeight();
		container.setVisibility(View.VISIBLE);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, panelHeight);
		switch (direction) {
		case Down:
			// Starts fully off-screen. +panelHeight hides a top-anchored panel above the
			// container, and -panelHeight hides a bottom-anchored one below it.
			container.scrollTo(0, panelHeight);
			break;

		default:
			container.scrollTo(0, -panelHeight);
			lp.gravity = Gravity.BOTTOM;
			break;
		}

		container.addView(contentView, lp);
		container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onOverlayClick();
			}

		});

		animator = new AnimationTask() {

			@Override
			public void run() {

				if (cancelled) return;

				if (container.getVisibility() != View.VISIBLE) {
					cancelled = true;
					hideImmediately();
					return;
				}

				if (startTime == 0) startTime = System.currentTimeMillis();

				long et = System.currentTimeMillis() - startTime;

				// Finishes at scroll 0, fully shown, with the full 128-alpha shade.
				if (et >= duration) {
					container.setBackgroundColor(shadeColor(128));
					container.scrollTo(0, 0);
					cancelled = true;
					return;
				}

				float pro = getProgress(et, duration);
				// yOffset climbs to currentOffset, so the scroll returns from ±panelHeight to 0.
				int yOffset = (int) (currentOffset * pro);

				// 背景透明度
				long alpha = (int) ((128 * pro) + 0.5f);
				container.setBackgroundColor(shadeColor((int) alpha));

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

		};

		animator.duration = 150;

		handler.post(animator);

	}

}
