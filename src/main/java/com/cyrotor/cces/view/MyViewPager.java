/*
 * A ViewPager that lets an observer see every touch event offered for interception and can turn
 * paging off entirely. Its nested LoopPagerAdapter builds pages through createView and caches each
 * page view by position so that destroyItem can remove it. When looping is enabled, it reports a
 * very large page count for endless swiping.
 */
package com.cyrotor.cces.view;

import android.content.Context;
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
	private TouchInterceptListener touchListener;
	private boolean noScroll;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 重写此方法，以便自己截获处理事件
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (touchListener != null) {
			// The return value is ignored; the observer sees the event before the pager decides
			// whether to intercept.
			touchListener.onInterceptTouch(ev);
		}
		// With noScroll set, the pager neither intercepts nor handles touches, so child views keep
		// all events and swipes do nothing.
		return noScroll ? false : super.onInterceptTouchEvent(ev);
	}

	/**
	 * 重写此方法，以便处理事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return noScroll ? false : super.onTouchEvent(ev);
	}

	public void setMyOnTouch(TouchInterceptListener myOnTouch) {
		this.touchListener = myOnTouch;
	}

	/**
	 * 禁止滚动，设置为true时ViewPager不响应滑动
	 */
	public void setNoScroll(boolean noScroll) {
		this.noScroll = noScroll;
	}

	/**
	 * 一个自定义实现的Touch事件捕捉器，它会在当前ViewPager接收到TouchEvent时在
	 * {@link android.support.v4.view.ViewPager#onInterceptTouchEvent(MotionEvent)}
	 * 中调用，返回值不影响ViewPager的事件处理
	 */
	public interface TouchInterceptListener {
		public boolean onInterceptTouch(MotionEvent event);
	}

	/**
	 * 包含循环功能的ViewPagerAdapter
	 */
	public static abstract class LoopPagerAdapter extends PagerAdapter implements
			OnClickListener {
		protected Context context;
		protected HashMap<Integer, View> viewCache;
		protected List<DataNode> items;
		private boolean looping;
		private int loopOffset;

		public LoopPagerAdapter(Context context, List<DataNode> items) {
			this.context = context;
			viewCache = new HashMap<Integer, View>();
			this.items = items;
			if (this.items == null)
				this.items = new ArrayList<DataNode>();
			else
				setLooping(looping);
		}

		public abstract View createView(ViewGroup container, int position);

		public void setLooping(boolean looping) {
			this.looping = looping;
			if (this.looping)
				loopOffset = items.size() * 500;
			else
				loopOffset = 0;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (viewCache.get(position) != null) {
				container.removeView(viewCache.get(position));
				viewCache.remove(position);
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		@Deprecated
		public int getCount() {
			if (looping) {
				if (items.size() == 0)
					return 0;
				// When looping, one item gives a single page and more items give Integer.MAX_VALUE
				// / 4 pages; without looping, the count is the list size.
				return items.size() == 1 ? 1 : Integer.MAX_VALUE / 4;
			} else
				return items.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = createView(container, position);
			container.addView(view);
			// Stored so that destroyItem can find and remove the same view later; creating a
			// position again replaces its earlier entry.
			viewCache.put(position, view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View v, Object obj) {
			return v == obj;
		}
	}
}
