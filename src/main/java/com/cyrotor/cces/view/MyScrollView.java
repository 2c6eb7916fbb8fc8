/*
 * A ScrollView that reports every computeScroll pass to a listener and can cut short a running
 * fling. At construction it reads the parent class's private scroller once through reflection.
 * stopScrolling then aborts that scroller's animation whether the field holds a Scroller or an
 * OverScroller.
 */
package com.cyrotor.cces.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.OverScroller;
import android.widget.ScrollView;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class MyScrollView extends ScrollView
{
	private OnScrollListener scrollListener;
	private Object scroller;
	
	public MyScrollView(Context context)
	{
		super(context);
		initScroller();
	}

	public MyScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initScroller();
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initScroller();
	}

	private void initScroller()
	{
		try
		{
			Field f = ScrollView.class.getDeclaredField("mScroller");  
	        f.setAccessible(true);
	        // If the field is absent or inaccessible, the exception is printed and scroller stays
	        // null, which makes stopScrolling do nothing.
	        scroller = f.get(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println(e.toString() + " " + e.getMessage());
		}
	}
	
	/**
	 * 停止滚动动画，并不是停止SrcollView移动
	 */
	public void stopScrolling()
	{
		if(scroller == null)
			return;
		
		if(scroller instanceof Scroller)
		{
			Scroller scroller1 = (Scroller)scroller;
			if(!scroller1.isFinished())
			{
				scroller1.abortAnimation();
			}
		}
		else
		{
			try
			{
				// Only these two scroller types are handled; any other object is left alone.
				if(scroller instanceof OverScroller)
				{
					OverScroller scroller2 = (OverScroller)scroller;
					if(!scroller2.isFinished())
					{
						scroller2.abortAnimation();
					}
				}
			}
			catch(Exception ex)
			{
			}
		}
	}
	
	/**
	 * 停止滚动动画并移动到指定位置
	 */
	public void stopAndScrollTo(int x, int y)
	{
		stopScrolling();
		// Aborting first stops a running fling from pulling the view away again after the jump.
		super.scrollTo(x, y);
	}
	
	@Override
	public void computeScroll()
	{
		super.computeScroll();
		// computeScroll is called during drawing, so the listener hears of every redraw, including
		// each frame of a fling and not only drags.
		if(scrollListener != null)
			scrollListener.onScrolled(this, getScrollX(), getScrollY());
	}
	
	public void setOnScroll(OnScrollListener listener)
	{
		scrollListener = listener;
	}
	
	public interface OnScrollListener
	{
		public void onScrolled(MyScrollView myScrollView, int scrollX, int scrollY);
	}
}
