/*
 * Cycles through a list of ad entries in a ViewSwitcher, sliding the next view in vertically every
 * interval milliseconds. setMyAdapter installs an AdsViewFactory that both creates the switcher's
 * child views and binds data into them. setData resets to the first entry and shows it. start or
 * startWithInterval then schedules a delayed handler message; handling it advances position, wraps
 * to zero at count, binds and shows the next view, and reschedules itself. stop removes pending
 * messages and clears running, and the handler checks running before it advances.
 */
package com.alvafen.views;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewSwitcher;

import java.util.List;

/**
 * 广 告滚动控件 
 */
public class AdsScrollView extends ViewSwitcher {

	private Context context;
	/**
	 * Message code for the scroll tick; stop removes pending messages by this same code.
	 */
	private static int scrollMessage = 9527;
	private int interval=3000;

	private List<?> data;
	private int position;// 当前显示的内容
	private int count;// 数据个数
	private boolean running;// 是否在运行
	private AdsViewFactory factory;
	private CameraSlideAnimation inAnimation;
	private CameraSlideAnimation outAnimation;

	
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == scrollMessage && running) {

				position++;

				// Wraps after the last entry: with count 3, position 2 becomes 3 and is reset to
				// 0.
				if (position == count) {
					position = 0;
				}

				setText(position);
				handler.sendEmptyMessageDelayed(scrollMessage, interval);
			}
		}
	};

	public AdsScrollView(Context context) {
		this(context, null);
	}

	public AdsScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		initAnimations();
	}

	/**
	 * Both animations last 300 ms and accelerate; reverse selects the incoming motion, and up
	 * selects the sign of the vertical offset.
	 */
	private CameraSlideAnimation createAnimation(boolean reverse, boolean up) {
		CameraSlideAnimation anim = new CameraSlideAnimation(reverse, up);
		anim.setDuration(300);
		anim.setFillAfter(false);

		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
	}

	private void initAnimations() {
		inAnimation = createAnimation(true, true);
		outAnimation = createAnimation(false, true);

		setInAnimation(inAnimation);
		setOutAnimation(outAnimation);
	}

	/**
	 * 通过Camera在垂直方向平移视图
	 */
	class CameraSlideAnimation extends Animation {
		private float pivotX;
		private float pivotY;
		private Camera camera;
		private final boolean reverse;
		private final boolean up;

		public CameraSlideAnimation(boolean reverse, boolean up) {
			this.reverse = reverse;
			this.up = up;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			final float translateX = pivotX;
			final float translateY = pivotY;
			final Camera camera = this.camera;
			// Direction sign for the vertical offset: 1 when up is true, -1 otherwise.
			int y=up?1:-1;
			final Matrix matrix = t.getMatrix();

			camera.save();

			// The incoming offset runs from -height to 0 and the outgoing one from 0 to +height,
			// both times y. With height 100 and interpolatedTime 0.5, the incoming offset is -50
			// and the outgoing one is 50.
			if (reverse) {
				camera.translate(0f, y * pivotY * (interpolatedTime - 1f), 0f);
			} else {
				camera.translate(0f, y * pivotY * interpolatedTime, 0f);
			}

			camera.getMatrix(matrix);
			camera.restore();
			// Shifts the camera matrix so it is applied around the point (width, height) rather
			// than the view origin.
			matrix.preTranslate(-translateX, -translateY);
			matrix.postTranslate(translateX, translateY);
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			camera = new Camera();
			pivotY = getHeight();
			pivotX = getWidth();
		}
	}

	
	// utils for data
	private boolean hasData() {
		return count >= 1;
	}

	// 开启无限轮播
	public void start() {
		startWithInterval(interval);
	}

	public void startWithInterval(int interval) {
		// Clears any pending tick first, so repeated start calls never leave two message chains
		// running.
		stop();

		// With no data nothing is scheduled, running stays false and the given interval is not
		// stored.
		if (hasData()) {
			this.interval = interval;
			running = true;
			handler.sendEmptyMessageDelayed(scrollMessage, interval);
		}
	}

	/**
	 * newCount is not checked against data.size(); it alone bounds the wrap-around in the handler.
	 * A count of zero or below stops scrolling.
	 */
	public void setData(List<?> data, int newCount) {
		position = 0;
		this.data = data;
		this.count = newCount;

		if (newCount > 0) {
			setText(position);
		} else {
			stop();
		}
	}
	
	@Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
    }

	// 取消无限轮播
	public void stop() {
		handler.removeMessages(scrollMessage);
		running = false;
	}

	@Override
	public CharSequence getAccessibilityClassName() {
		return AdsScrollView.class.getName();
	}

	public int getCurrentPosition() {
		return position;
	}

	public void setMyAdapter(AdsViewFactory factory) {
		this.factory = factory;

		setFactory(this.factory);
	}

	public static abstract class AdsViewFactory implements ViewFactory {
		protected Context ctx;

		public AdsViewFactory(Context ctx) {
			this.ctx = ctx;
		}

		/**
		 * Fills a view created by the factory's makeView with the entry at position; data is
		 * passed on as given to setData.
		 */
		public abstract void bind(View view, List<?> data, int position);
	}

	// 滚动间隔
	public void setScrollInterval(int scrollInterval) {
		this.interval=scrollInterval;
	}
	/**
	 * Does nothing until setMyAdapter has set a factory; otherwise it binds the entry into the
	 * hidden view and shows it with the slide animations.
	 */
	public void setText(int position) {
		if( this.factory!=null){
			this.factory.bind(this.getNextView(), data, position);
			this.showNext();
		}
	}
}
