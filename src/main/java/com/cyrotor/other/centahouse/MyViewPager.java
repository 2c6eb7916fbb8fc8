/*
 * Shows pages from a list of DataNode items and can advance them by itself on a timer.
 * startAutoPlayWithInterval stops any running AutoPlayThread and sets playing; if autoPlay is on
 * and there is more than one page, it starts a thread that sleeps for the interval and then posts
 * setCurrentItem(current + 1) to the UI handler. Touch events reach touchListener: touch-down
 * stops the thread, and touch-up, cancel or outside restart it. LoopPagerAdapter reports a very
 * large page count while looping, and positions map back to data indexes by modulo. When autoPlay
 * is on, an adapter must be set before startAutoPlay.
 */
package com.cyrotor.other.centahouse;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyrotor.cces.data.DataNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyViewPager extends ViewPager {

	private boolean autoPlay;
	private boolean playing;
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that built the
	 * view, normally the UI thread.
	 */
	private Handler handler = new Handler();
	private AutoPlayThread autoPlayThread;
	private TouchListener touchListener = new TouchListener() {
		@Override
		public void onTouch(MotionEvent ev) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				boolean wasPlaying = playing;
				stopAutoPlay();
				playing = wasPlaying;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				// Restarting on touch-up depends on playing, which touch-down keeps as it was
				// while it stops the thread.
				if (playing) {
					startAutoPlay();
				}
				break;
			}
		}
	};
	private LoopPagerAdapter adapter;
	/**
	 * Milliseconds passed to Thread.sleep. startAutoPlayWithInterval stores each new value, so
	 * later startAutoPlay calls reuse the last interval.
	 */
	private int interval = 5000;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 按当前的时间间隔开始播放
	public void startAutoPlay() {
		startAutoPlayWithInterval(interval);
	}

	// 循环播放
	public void startAutoPlayWithInterval(final int interval) {
		// playing is set after stopAutoPlay, which clears it, so it stays true after this
		// call.
		this.interval = interval;
		stopAutoPlay();// 先暂停播放
		playing = true;
		// Returns here unless setAutoPlay(true) turned auto play on.
		if (!autoPlay) {// 该控件没有自动播放的效果
			return;
		} else if (adapter.getCount() <= 1) {// 数据太少，只有一条，所以也不存在自动播放的效果
			return;
		}
		// 循环播放线程
		autoPlayThread = new AutoPlayThread() {
			@Override
			public void run() {
				// Checking stopped both before and after the sleep means a stop during the sleep
				// posts no further page change. A Runnable that is already queued still runs.
				while (!isStopped()) {
					try {
						// stopAutoPlay only sets the flag and never interrupts this thread, so an
						// old thread can stay asleep for up to one interval before it exits.
						Thread.sleep(interval);
					} catch (Exception e) {
					}
					if (isStopped()) {
						break;
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							setCurrentItem(getCurrentItem() + 1);
						}
					});
				}
			}
		};
		autoPlayThread.start();
	}

	// 停止播放
	public void stopAutoPlay() {
		playing = false;
		if (autoPlayThread != null) {
			autoPlayThread.setStopped(true);
			// Clearing the reference lets a new thread start at once while the old one finishes
			// its sleep and ends.
			autoPlayThread = null;
		}
	}

	// 获取当前展示项
	public int getCurPosition() {
		return adapter.getRealPosition(getCurrentItem());
	}

	public int getTotal() {
		return adapter.getDataSize();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (touchListener != null) {
			touchListener.onTouch(ev);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (touchListener != null) {
			touchListener.onTouch(ev);
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * A plain PagerAdapter passed here leaves the adapter field unchanged, and getCurPosition,
	 * getTotal and auto play read that field.
	 */
	@Deprecated
	@Override
	public final void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
	}

	public void setAdapter(LoopPagerAdapter adapter) {
		this.adapter = adapter;
		if (this.adapter != null) {
			// Looping is set before super.setAdapter so that the pager reads the final getCount.
			this.adapter.setLooping(autoPlay);
		}
		super.setAdapter(this.adapter);
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
		if (adapter != null) {
			// Sets the adapter again so its looping follows the new value.
			setAdapter(adapter);
		}
	}

	public void setMyOnTouch(TouchListener listener) {
		touchListener = listener;
	}

	/**
	 * Subclasses override run and poll isStopped. setStopped(true) is the only way the loop ends.
	 */
	public static class AutoPlayThread extends Thread {

		/**
		 * This flag is volatile, so the sleeping thread sees the write at its next check.
		 */
		private volatile boolean stopped;

		public void setStopped(boolean stopped) {
			this.stopped = stopped;
		}

		public boolean isStopped() {
			return stopped;
		}

	}

	public interface TouchListener {
		void onTouch(MotionEvent ev);
	}

	/**
	 * 分页适配器数据源为 List<DataNode>
	 */
	public abstract static class LoopPagerAdapter extends PagerAdapter implements OnClickListener {

		protected List<DataNode> items;
		protected Context context;
		protected HashMap<Integer, View> views;
		private int loopOffset;
		private boolean looping;

		public LoopPagerAdapter(Context context, List<DataNode> items) {
			this.context = context;
			views = new HashMap<Integer, View>();
			this.items = items;
			if (this.items == null) {
				this.items = new ArrayList<DataNode>();
			} else {
				setLooping(looping);
			}
		}

		// 真实的数据个数
		public int getDataSize() {
			return items.size();
		}

		/**
		 * position is the pager position and can be far past the data size. getItem or
		 * getRealPosition maps it to a data index.
		 */
		public abstract View createView(ViewGroup container, int position);

		public DataNode getItem(int position) {
			// With 3 items, pager position 7 gives 7 % 3 = 1, the second item.
			return items.get(position % getDataSize());
		}

		public void setLooping(boolean looping) {
			this.looping = looping;
			if (this.looping) {
				loopOffset = items.size() * 500;
			} else {
				loopOffset = 0;
			}
		}

		// 根据当前项获取实际数据的位置
		public int getRealPosition(int position) {
			return getDataSize() > 0 ? position % getDataSize() : 0;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Views are keyed by pager position, the same key that instantiateItem stores.
			if (views.get(position) != null) {
				container.removeView(views.get(position));
				views.remove(position);
			}
		}

		@Override
		@Deprecated
		public int getCount() {
			int count;
			if (looping) {
				if (items.size() == 0) {
					count = 0;
				} else if (items.size() == 1) {
					count = 1;
				} else {
					// A large fixed count lets paging forward keep going for a long time.
					// getRealPosition folds each position back into the data range.
					count = 536870911;
				}
			} else {
				count = items.size();
			}
			return count;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = createView(container, position);
			container.addView(view);
			views.put(position, view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the key object, so identity comparison is
			// enough.
			return view == object;
		}

	}

}
