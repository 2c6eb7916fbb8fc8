/*
 * A ScrollView that reports its scroll offsets to a listener on each computeScroll pass and can
 * stop a running fling. At construction it reads the framework's private scroller field by
 * reflection, and abortScroll halts that scroller before an immediate scrollTo.
 */
package com.alvafen.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.OverScroller;
import android.widget.ScrollView;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class MyScrollView extends ScrollView{

	/**
	 * 滑动位置的监听
	 */
	private ScrollListener scrollListener;
	/**
	 * Holds whatever object the private field contained; it is typed as Object so both Scroller
	 * and OverScroller can be handled. It stays null if reflection fails, and then abortScroll
	 * does nothing.
	 */
	private Object scroller;
	
	public MyScrollView(Context context) {
		super(context);
		initScroller();
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScroller();
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScroller();
	}

	
    private void initScroller() {
		try {
			// The field is looked up by name on ScrollView itself, so a platform whose ScrollView
			// has no such field ends in the catch block.
			Field fieldScroller = ScrollView.class.getDeclaredField("mScroller");
			fieldScroller.setAccessible(true);
			scroller = fieldScroller.get(this);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.toString() + " " + e.getMessage());
		}
	}
	
    
    /**
     * 停止正在进行的动画
     */
	public void abortScroll() {
		// No scroller was obtained, so there is no animation to stop.
		if(this.scroller==null){
			return;
		}
		if(this.scroller instanceof Scroller){
        	Scroller s = (Scroller) this.scroller;
        	if(!s.isFinished()){
        		s.abortAnimation();
        	}
		}else if(this.scroller instanceof OverScroller){
        	try {
        		OverScroller s = (OverScroller) this.scroller;
            	if(!s.isFinished()){
            		s.abortAnimation();
            	}
            } catch (Exception e) {
            	
            }
		}
	}
	
	
	/**
	 * abortAnimation() + scrollTo
	 */
	public void abortAndScrollTo(int x, int y) {
		// Aborting first stops a fling in progress from moving the view away from x and y on the
		// next frame.
		this.abortScroll();
		super.scrollTo(x, y);
	}
	
	@Override
	public void computeScroll() {
		// computeScroll runs as part of drawing, so the listener can be called on frames where the
		// offsets did not change.
		super.computeScroll();
		if(this.scrollListener!=null){
			this.scrollListener.onScroll(this,this.getScrollX(), this.getScrollY());
		}
	}
	
	//滑动的监听
	 public void setOnScroll(ScrollListener scrollListener) {
	        this.scrollListener = scrollListener;
	 }
	 
    public interface ScrollListener{
        /**
         * 获取scrollView滑动的X和Y值
         * @param scrollX
         * @param scrollY
         */
        void onScroll(MyScrollView myScroll,int scrollX, int scrollY);
    }
}
