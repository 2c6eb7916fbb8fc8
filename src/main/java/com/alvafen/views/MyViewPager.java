/*
 * Page carousel on ViewPager with optional endless looping and timed auto-play. In loop mode
 * LoopPagerAdapter reports a very large page count and maps pager positions back to its items by
 * modulo. Paging starts at an offset that is a multiple of the item count. Auto-play runs a
 * background thread that sleeps for interval milliseconds, then posts a move to the next page
 * through the handler, so the page change runs on the thread that created the view. Every touch
 * event goes to a TouchListener first, which by default pauses auto-play on press and resumes it
 * on release; setNoScroll turns off the pager's own drag handling.
 */
package com.alvafen.views;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 该控件专用于点击无效+无限轮播功能
 */
public class MyViewPager extends ViewPager {

	// 按下时暂停自动播放，抬起后恢复
	private TouchListener touchListener = new TouchListener() {
		@Override
		public boolean onPagerTouch(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// stopAutoPlay clears resumeOnUp, so the flag is saved and restored; release then
				// resumes only if auto-play was active before the press.
				boolean resume = resumeOnUp;
				stopAutoPlay();
				resumeOnUp = resume;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				if (resumeOnUp) {
					startAutoPlay();
				}
				break;
			default:
				break;
			}
			// Both touch overrides ignore this return value.
			return false;
		}
	};
	private boolean noScroll = false;

	private AutoPlayThread autoPlayThread;
	private Handler handler = new Handler();
	private int interval = 5000;

	private LoopPagerAdapter adapter;
	private boolean loop;
	private boolean resumeOnUp;
	private boolean running;

	public interface TouchListener {
		public boolean onPagerTouch(MotionEvent arg0);
	}

	public static abstract class LoopPagerAdapter<T> extends PagerAdapter implements
			OnClickListener {
		protected Context context;
		protected List<T> items;
		protected HashMap<Integer, View> views;

		public LoopPagerAdapter(Context context, List<T> items) {
			this.context = context;
			this.views = new HashMap<Integer, View>();
			this.items = items;
			// A null list becomes an empty one, so size-based methods return 0 instead of failing.
			if (this.items == null) {
				this.items = new ArrayList<T>();
			} else {
				// loop still holds its default false here, so loopOffset becomes 0; the view's
				// setAdapter calls setLoop again with its own flag.
				this.setLoop(loop);
			}
		}

		public int getRealCount() {
			return items.size();
		}

		public abstract View createView(ViewGroup container, int position);

		public T getItemAt(int position) {
			// Needs at least one item: with a real count of zero the modulo throws
			// ArithmeticException.
			return items.get(position % getRealCount());
		}

		@Override
		@Deprecated
		public int getCount() {
			// In loop mode, zero or one items keep their real count, so a single item does not
			// scroll; two or more report a fixed large count.
			if (loop) {
				if (this.items.size() == 0) {
					return 0;
				} else if (this.items.size() == 1) {
					return 1;
				} else {
					return 536870911;
				}
			} else {
				return this.items.size();
			}
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the view itself as the page key, so identity is the match.
			return arg0 == arg1;
		}

		public void setLoop(boolean loop) {
			this.loop = loop;
			if (this.loop) {
				// The offset is a multiple of the item count, so the start page maps to item 0:
				// with 4 items it is 2000, and 2000 % 4 is 0.
				this.loopOffset = 500 * this.items.size();
			} else {
				this.loopOffset = 0;
			}
		}

		private int loopOffset;
		private boolean loop;

		// 第一显示的位置
		public int getStartPosition() {
			if (loop && (items.size() != 1)) {
				// 加上偏移量使当前位置作为开始的位置
				return loopOffset;
			}
			return 0;
		}

		// 获取当前显示的位置
		public int getRealPosition(int position) {
			return position % getRealCount();
		}

		// /*************继承自PagerAdapter的方法*************/

		// 初始化每个视图
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Views are keyed by pager position, not item index, so destroyItem finds the same
			// view; in loop mode several positions can show the same item.
			View view = createView(container, position);
			container.addView(view);
			views.put(position, view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (views.get(position) != null) {
				container.removeView(views.get(position));
				views.remove(position);
			}
		}
	}

	public static class AutoPlayThread extends Thread {
		private volatile boolean stopped;

		public void setStopped(boolean e) {
			this.stopped = e;
		}

		public boolean isStopped() {
			return this.stopped;
		}
	}

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 是否循环显示
	 * 
	 * @param loop
	 * @return
	 */
	public MyViewPager setLoop(boolean loop) {
		this.loop = loop;
		if (adapter != null) {
			// Detaches the adapter before changing its loop flag and reattaches it after, so the
			// pager rebuilds its pages with the new count. The null argument selects the
			// LoopPagerAdapter overload, which also clears the field until the adapter is set
			// back.
			LoopPagerAdapter a = adapter;
			setAdapter(null);
			a.setLoop(loop);
			setAdapter(a);
		}
		return this;
	}

	/**
	 * 开始自动播放
	 */
	public void startAutoPlay() {
		this.startAutoPlayWithInterval(interval);
	}

	/**
	 * 自动播放
	 * 
	 * @param interval
	 */
	public void startAutoPlayWithInterval(int interval) {
		this.running = true;
		this.interval = interval;

		// Stops any earlier thread first; that clears resumeOnUp, which is set back to true right
		// after.
		this.stopAutoPlay();
		this.resumeOnUp = true;

		// Auto-play starts only in loop mode with more than one page, and it requires an adapter
		// to be set.
		if (loop && adapter.getCount() > 1) {
			autoPlayThread = new AutoPlayThread() {
				@Override
				public void run() {
					while (!this.isStopped()) {
						try {
							// 每隔interval毫秒切换到下一页
							Thread.sleep(interval);
						} catch (Exception e) {
						}

						// Re-checks after sleeping, so a stop requested during the sleep posts no
						// further page change.
						if (this.isStopped()) {
							break;
						}

						// 在主线程中切换页面
						handler.post(new Runnable() {
							public void run() {
								setCurrentItem(getCurrentItem() + 1);
							}
						});
					}
				}
			};
			// 信息处理线程开始运行
			autoPlayThread.start();
		}
	}

	// 停止自动播放
	public void stopAutoPlay() {
		this.running = false;
		this.resumeOnUp = false;
		if (autoPlayThread != null) {
			// The thread is not interrupted; it sees the flag when its current sleep ends and
			// exits.
			autoPlayThread.setStopped(true);
			// 销毁信息处理线程
			autoPlayThread = null;
		}
	}

	// 重置位置
	public void resetPosition() {
		// Jumps to the adapter's start position, which is loopOffset in loop mode; with no items
		// it does nothing.
		if (adapter.getRealCount() > 0) {
			this.setCurrentItem(adapter.getStartPosition());
		}
	}

	// 当前位置
	public int getCurPosition() {
		return adapter.getRealPosition(getCurrentItem());
	}

	// 总个数
	public int getTotal() {
		return adapter.getRealCount();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent arg0) {
		// The listener sees every event, even when noScroll makes the pager ignore it.
		if (this.touchListener != null) {
			touchListener.onPagerTouch(arg0);
		}
		// Returning false leaves the gesture to child views, so pages cannot be dragged.
		if (this.noScroll) {
			return false;
		} else {
			return super.onInterceptTouchEvent(arg0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent arg0) {
		if (this.touchListener != null) {
			touchListener.onPagerTouch(arg0);
		}
		if (this.noScroll) {
			return false;
		} else {
			return super.onTouchEvent(arg0);
		}
	}

	// 设置适配器
	@Override
	@Deprecated
	public final void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
	}

	// 设置适配器
	public void setAdapter(LoopPagerAdapter adp) {
		// Forces the adapter's loop flag to match this view's setLoop value before attaching it.
		adapter = adp;
		if (adapter != null) {
			adapter.setLoop(loop);
		}
		super.setAdapter(adapter);
	}

	// 监听touch操作
	public void setMyOnTouch(TouchListener touchListener) {
		// Replaces the default pause-and-resume listener; null turns off touch notifications.
		this.touchListener = touchListener;
	}

	public void setNoScroll(boolean noScroll) {
		this.noScroll = noScroll;
	}

}
