/*
 * Shows a looping photo pager with a row of dot indicators, a description line and optional timed
 * auto-advance. The adapter reports a huge virtual page count, and every virtual position is
 * mapped to a real item with modulo item count. Page selection updates the dots and the
 * description, then goes to any listener set by the caller. A background thread sleeps and posts a
 * "next page" step to a Handler. Touching the pager stops that thread and lifting the finger
 * starts a new one. Set the adapter before calling populateIndicators, resetToInitialPage or
 * letting pages change.
 */
package com.cyrotor.cces.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyPhotoGallery extends FrameLayout
{
	private View rootView;
	private MyViewPager viewPager;
	private TextView describeView;
	private LinearLayout indicatorLayout;
	private HorizontalScrollView indicatorScroll;
	
	/**
	 * Both the pager and the indicator code read this same adapter.
	 */
	private PhotoPagerAdapter<?> adapter;
	/**
	 * Last virtual position reported as selected; each auto-play step moves to this plus one.
	 */
	private int currentPosition;
	
	/**
	 * Index of the dot now drawn focused; populateIndicators resets it to 0.
	 */
	private int selectedIndex;
	private ViewPager.OnPageChangeListener pageChangeListener;

	private AutoPlayThread autoPlayThread;
	/**
	 * Created with the view, so posted Runnables run on the constructing thread's looper; the
	 * auto-play thread uses it to change pages from off that thread.
	 */
	private Handler handler = new Handler();
	private int intervalMillis = 5000;
	
	public MyPhotoGallery(Context context)
	{
		super(context);
		initView(context);
	}

	public MyPhotoGallery(Context context, int layoutResID)
	{
		super(context);
		initView(context, layoutResID);
	}

	/**
	 * This constructor and the next do not inflate anything; onFinishInflate calls initView once
	 * the XML has been read.
	 */
	public MyPhotoGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MyPhotoGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	private void initView(Context context)
	{
		initView(context, R.layout.nh__photo_gallery);
	}

	public void initView(Context context, int layoutResID)
	{
		// The view is inflated with no parent, so explicit MATCH_PARENT params are given when it
		// is added.
		rootView = LayoutInflater.from(context).inflate(
				layoutResID, null);
		addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		
		viewPager = (MyViewPager) rootView.findViewById(R.id.photo_gallery_viewpager);
		describeView = (TextView) rootView.findViewById(R.id.photo_gallery_describe);
		indicatorScroll = (HorizontalScrollView) rootView.
				findViewById(R.id.photo_gallery_viewpager_hscroll);
		indicatorLayout = (LinearLayout) rootView.
				findViewById(R.id.photo_gallery_viewpager_indicator);
		
		// The internal listener updates the indicator first and then forwards each event to the
		// caller's listener, if one is set.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state)
			{
				if(pageChangeListener != null)
					pageChangeListener.onPageScrollStateChanged(state);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				if(pageChangeListener != null)
					pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
			
			@Override
			public void onPageSelected(int position)
			{
				setPagerIndicator(position);
				if(pageChangeListener != null)
					pageChangeListener.onPageSelected(position);
			}
		});
		
		// A drag pauses auto-play, and release or cancel restarts it with the last interval.
		viewPager.setMyOnTouch(new MyViewPager.TouchInterceptListener()
		{
			@Override
			public boolean onInterceptTouch(MotionEvent event)
			{
				switch (event.getAction())
		        {
			        case MotionEvent.ACTION_DOWN:
			        	// 停止自动播放，防止正拖动时自动播放
			        	stopAutoPlay();
			            break;
			        case MotionEvent.ACTION_UP:
			        case MotionEvent.ACTION_CANCEL:
			        case MotionEvent.ACTION_OUTSIDE:
			        	// 拖动结束，恢复自动播放
			        	startAutoPlay();
			            break;
		        }
				return false;
			}
		});
	}
	
	/**
	 * 启动自动播放线程，默认间隔为5秒钟
	 */
	public void startAutoPlay()
	{
		startAutoPlay(intervalMillis);
	}
	
	/**
	 * 启动自动播放线程
	 * @param intervalMillis 播放间隔
	 */
	public void startAutoPlay(int intervalMillis)
	{
		// 如果启动自动播放时，老的播放线程还活着，先停止它，再重新生成一个
		this.intervalMillis = intervalMillis;
		// The old thread is only flagged, not joined, so it can finish its current sleep before it
		// exits.
		stopAutoPlay();
		
		autoPlayThread = new AutoPlayThread()
		{
			@Override
			public void run()
			{
				while(!isCancelled())
				{
					try
					{
						// The outer field is read on every pass, so a new interval applies after
						// the current sleep; exceptions, including interruption, are swallowed and
						// the loop goes on.
						Thread.sleep(MyPhotoGallery.this.intervalMillis);
					}
					catch(Exception e)
					{
					}
					
					// 睡眠结束后再检查一次，线程已取消时不再翻页
					if(isCancelled())
						break;
					
					// The page change is posted to the Handler's thread. With Integer.MAX_VALUE /
					// 4 = 536870911 pages at 5 s each, the end is about 85 years of stepping away.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							viewPager.setCurrentItem(currentPosition + 1);
						}
					});
				}
			}
		};
		autoPlayThread.start();
	}
	
	/**
	 * 停止自动播放线程
	 */
	public void stopAutoPlay()
	{
		// Sets the flag only; a step already posted to the Handler can still turn one page.
		if(autoPlayThread != null)
		{
			autoPlayThread.setCancelled(true);
			autoPlayThread = null;
		}
	}
	
	public LinearLayout getLayoutDescribe()
	{
		return (LinearLayout) rootView.findViewById(R.id.photo_gallery_layout_describe);
	}
	
	public ViewPager getViewPager()
	{
		return viewPager;
	}

	/**
	 * Views built from XML take the default layout here.
	 */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		initView(getContext());
	}

	public void setAdapter(PhotoPagerAdapter<?> adapter)
	{
		this.adapter = adapter;
		viewPager.setAdapter(this.adapter);
	}

	public void setAgentFlag(String flag)
	{
		TextView textView = (TextView) findViewById(R.id.photo_gallery_agentflag);
		if(TextUtils.isEmpty(flag))
			textView.setVisibility(View.GONE);
		else
		{
			textView.setText(flag);
			textView.setVisibility(View.VISIBLE);
		}
	}
	
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
	{
		pageChangeListener = listener;
	}
	
	/**
	 * 设置照片描述
	 */
	public void setPagerDescribe(String describe)
	{
		describeView.setText(describe);
	}

	/**
	 * Needs an adapter with at least one item, because the position is taken modulo its count.
	 * Example: with 3 items, virtual page 1501 gives 1501 % 3 = 1.
	 */
	public void setPagerIndicator(int position)
	{
		currentPosition = position;
		
		// 换算为实际的图片序号
		position = position % adapter.getItemCount();
		// The dot update is skipped while no dots exist, but the description is still set.
		if(position >= 0 && position < indicatorLayout.getChildCount())
		{
			// The old dot is cleared before selectedIndex moves, so only one dot is ever focused.
			ImageView imgView = (ImageView) indicatorLayout.getChildAt(selectedIndex);
			imgView.setImageResource(R.drawable.ic_dot_normal);
			
			selectedIndex = position;
			imgView = (ImageView) indicatorLayout.getChildAt(selectedIndex);
			imgView.setImageResource(R.drawable.ic_dot_focus);
			
			centerIndicator(selectedIndex);
		}
		// 设置描述
		setPagerDescribe(adapter.getDescription(position));
	}

	private void centerIndicator(int position)
	{
		// Scrolls so the focused dot's center sits mid-strip. Example: left 100, width 20 gives
		// center 110; a 200-wide strip gives scrollTo(10 - getScrollX(), 0).
		int left = indicatorLayout.getChildAt(selectedIndex).getLeft()
				+ indicatorLayout.getChildAt(selectedIndex).getWidth() / 2;
		indicatorScroll.scrollTo(left - indicatorScroll.getWidth() / 2-getScrollX(),0);
	}
	
	public void resetToInitialPage()
	{
		if(adapter!=null){
			if(adapter.getItemCount()>0){
				// Starts in the middle of the virtual range so there is room to swipe back. With 4
				// items this is 2000, and 2000 % 4 = 0 is the first item.
				viewPager.setCurrentItem(adapter.getVirtualCount());
			}
		}
	}
	
	public void populateIndicators(int padLeftRight)
	{
		// With no adapter or no items, old dots are cleared and nothing else happens.
		if(adapter == null || adapter.getItemCount() == 0)
		{
			indicatorLayout.removeAllViews();
			return;
		}
		
		indicatorLayout.removeAllViews();
		selectedIndex = 0;
		int count = adapter.getItemCount();

		Context context = getContext();
		ImageView imgView;
		// The first dot gets right padding only and the last gets left only, so the ends are flush
		// and neighbors are 2 * padLeftRight apart.
		for (int i = 0; i < count; i++)
		{
			imgView = new ImageView(context);
			if (i == 0)
			{
				imgView.setPadding(0, 0, padLeftRight, 0);
			}
			else if (i == count - 1)
			{
				imgView.setPadding(padLeftRight, 0, 0, 0);
			}
			else
			{
				imgView.setPadding(padLeftRight, 0, padLeftRight, 0);
			}
			imgView.setImageResource(R.drawable.ic_dot_normal);
			indicatorLayout.addView(imgView);
		}

		// Focuses the first dot and sets its description; this also sets currentPosition to 0.
		setPagerIndicator(selectedIndex);
	}
	
	public static abstract class PhotoPagerAdapter<T> extends PagerAdapter implements OnClickListener
	{
		protected Context context;
		/**
		 * Keyed by virtual pager position, not by real item index.
		 */
		protected HashMap<Integer, View> viewCache;
		protected List<T> items;

		public PhotoPagerAdapter(Context context, List<T> items)
		{
			this.context = context;
			viewCache = new HashMap<Integer, View>();
			this.items = items;
			// A null list becomes an empty one, so the size-based methods can run without a null
			// check.
			if(this.items == null)
				this.items = new ArrayList<T>();
		}
		
		public int getItemCount(){
			return items.size();
		}

		public abstract View createView(ViewGroup container, int position);

		public String getDescription(int position)
		{
			return "";
		}
		
		/**
		 * One item gives 0, matching getCount of 1, which turns looping off.
		 */
		public int getVirtualCount(){
			if(items.size()==1)
				return 0;
			return getItemCount()*500;
		}
		
		public T getItem(int position){
			// Maps any virtual position to its item in the same way as getRealPosition.
			return items.get(position%getItemCount());
		}
		
		public int getRealPosition(int position){
			return position%getItemCount();
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Removal depends on viewCache holding the view under this exact virtual position;
			// instantiateItem does not add to viewCache.
			if (viewCache.get(position) != null)
			{
				container.removeView(viewCache.get(position));
				viewCache.remove(position);
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		@Deprecated
		public int getCount()
		{
			if(items.size() == 0)
				return 0;
			// Empty gives 0 pages and one item gives a single page; more items give 536870911
			// virtual pages for endless swiping.
			return items.size() == 1 ? 1 : Integer.MAX_VALUE / 4;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// Each call builds a fresh view through the subclass's createView.
			View view = createView(container, position);
			container.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View v, Object obj)
		{
			return v == obj;
		}
	}
	
	/**
	 * Cancellation is a volatile flag, which the loop polls before and after each sleep.
	 */
	public static class AutoPlayThread extends Thread
	{
		/**
		 * Volatile, so a flag set on the UI thread is seen by the auto-play thread's next check.
		 */
		private volatile boolean cancelled;
		
		public void setCancelled(boolean cancelled)
		{
			this.cancelled = cancelled;
		}
		
		public boolean isCancelled()
		{
			return cancelled;
		}
	}
}
