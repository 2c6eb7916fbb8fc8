/*
 * Shows a paged grid of ShareItems in the sliding panel: items are split into pages of up to
 * eight, each page is drawn as rows of four cells in a ViewPager, and a row of dots below marks
 * the current page. The pager is 80 dp tall when there are no items or a single page of at most
 * four, and 160 dp otherwise. Tapping an item hides the panel at once and reports the item's
 * action id to the listener. Tapping the panel background, empty row space or the cancel button
 * animates the panel away. GridPagerAdapter builds each page once and keeps it in a cache keyed by
 * position.
 */
package com.cyrotor.other.centahouse.draneren;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.other.centahouse.util.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GridDraneRen extends BaseDraneRen {
	private List<ShareItem> items;
	private ShareItem.OnSelectListener listener;
	private String title;

	/**
	 * Copies the array into the class's own list, so later changes to the caller's array do not
	 * affect the grid; a null array gives an empty grid with no pages.
	 */
	public GridDraneRen(Context context, FrameLayout container, String title, ShareItem[] items) {
		super(context, container);
		this.title = title;
		
		this.items = new ArrayList<ShareItem>();
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				this.items.add(items[i]);
			}
		}
	}
	
	/**
	 * The listener receives the chosen item's action id; it may stay null, and a tap then only
	 * hides the panel.
	 */
	public void setOnItemSelectedListener(ShareItem.OnSelectListener listener) {
		this.listener = listener;
	}
	
	// Splits the items into pages of 8, the last page holding the remainder
	private List<ShareItem[]> buildPages() {
		List<ShareItem[]> pages = new ArrayList<ShareItem[]>();
		if (items == null && items.size() <= 0)
			return pages;
		
		// E.g. 19 items give two full pages of 8 and then a third page of 3.
		int pageCount = items.size() / 8;
		int pageOffset = 0;
		for (int i = 0; i < pageCount; i++) {
			ShareItem[] page = new ShareItem[8];
			for (int j = 0; j < 8; j++) {
				page[j] = items.get(pageOffset++);
			}
			pages.add(page);
		}
		
		if (pageOffset < items.size()) {
			ShareItem[] page = new ShareItem[items.size() - pageOffset]; 
			for (int i = 0, c = page.length; i < c; i++) {
				page[i] = items.get(pageOffset++);
			}
			pages.add(page);
		}
		
		return pages;
	}
	
	@Override
	public View createView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.ch__draneren_up_grid, null);
		
		// A tap anywhere on the panel that no child consumes animates the panel away.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				animateHide();
			}
		});
		((TextView)view.findViewById(R.id.title)).setText(title);
		
		ViewPager pager = (ViewPager)view.findViewById(R.id.viewpager);
		final GridPagerAdapter adapter = new GridPagerAdapter(this, buildPages());
		pager.setAdapter(adapter);
		// A single page of at most four items fits in one 80 dp row; e.g. 5 items on one page need
		// two rows and so get 160 dp.
		if (adapter.getCount() == 0 || (adapter.getCount() == 1 && adapter.getPage(0).length <= 4)) {
			pager.getLayoutParams().height = ScreenUtils.dipToPx(80);
		} else {
			pager.getLayoutParams().height = ScreenUtils.dipToPx(160);
		}
		
		final LinearLayout dots = (LinearLayout)view.findViewById(R.id.viewpager_dots);
		// Each dot gets 2 dp doubled, that is 4 dp, of padding on both sides.
		int padding = ScreenUtils.dipToPx(2);
		padding += padding;
		for (int i = 0, c = adapter.getCount(); i < c; i++) {
			ImageView image = new ImageView(context);
			image.setImageResource(R.drawable.draneren_dot_normal);
			image.setPadding(padding, 0, padding, 0);
			dots.addView(image);
		}
		
		if (adapter.getCount() > 0) {
			((ImageView)dots.getChildAt(0)).setImageResource(R.drawable.draneren_dot_select);
		}
		// The dots' tag holds the highlighted index, so onPageSelected can reset the old dot
		// without a separate field.
		dots.setTag(Integer.valueOf(0));
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				int oldPosition = (Integer)dots.getTag();
				((ImageView)dots.getChildAt(oldPosition)).setImageResource(R.drawable.draneren_dot_normal);
				((ImageView)dots.getChildAt(position)).setImageResource(R.drawable.draneren_dot_select);
				dots.setTag(Integer.valueOf(position));
			}
			
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		Button button = (Button)view.findViewById(R.id.btn_cancel);
		button.setText("取    消");
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				animateHide();
			}
		});
		return view;
	}
	
	/**
	 * Builds one vertical LinearLayout per page, made of 80 dp rows whose cells share the width by
	 * equal weight.
	 */
	private static class GridPagerAdapter extends PagerAdapter {
		private GridDraneRen owner;
		private Context context;
		private List<ShareItem[]> pages;
		private LayoutInflater inflater;
		private LinearLayout.LayoutParams itemParams;
		private LinearLayout.LayoutParams columnParams;
		/**
		 * Pages built by createPage(), keyed by position; destroyItem leaves them here, so a page
		 * the pager revisits reuses the same view.
		 */
		public HashMap<Integer, View> viewCache;
		private View.OnClickListener cancelListener = new View.OnClickListener() {
			public void onClick(View v) {
				owner.animateHide();
			}
		};
		/**
		 * Hides without animation before notifying, and reads the ShareItem from the tag that
		 * createPage() set on the cell.
		 */
		private View.OnClickListener itemClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				owner.hide();
				if (owner.listener != null) {
					owner.listener.onSelected(((ShareItem)v.getTag()).getActionId());
				}
			}
		};

		public GridPagerAdapter(GridDraneRen owner, List<ShareItem[]> pages) {
			super();
			this.owner = owner;
			this.context = owner.context;
			this.inflater = LayoutInflater.from(context);
			this.pages = pages;
			viewCache = new HashMap<Integer, View>();
			itemParams = ScreenUtils.createLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dipToPx(80));
			columnParams = ScreenUtils.createWeightedLayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		}
		
		public ShareItem[] getPage(int position) {
			return pages.get(position);
		}
		
		/**
		 * index counts the cells in the current row and starts a new row whenever it returns to 0;
		 * e.g. 6 items give a row of 4 and then a row of 2.
		 */
		public View createPage(int position) {
			LinearLayout page = new LinearLayout(context);
			page.setOrientation(LinearLayout.VERTICAL);
			ShareItem[] data = pages.get(position);
			LinearLayout row = null;
			int index = 0;
			for (ShareItem item : data) {
				if (index == 0) {
					row = new LinearLayout(context);
					page.addView(row, itemParams);
					// Clicks on a row's empty space go to cancelListener and animate the panel
					// away.
					row.setOnClickListener(cancelListener);
				}
				View item_view = inflater.inflate(R.layout.ch__draneren_up_grid__item, null);
				((TextView)item_view.findViewById(R.id.item_text)).setText(item.getLabel());
				((ImageView)item_view.findViewById(R.id.item_img)).setImageDrawable(item.getIcon());
				item_view.setTag(item);
				item_view.setOnClickListener(itemClickListener);
				row.addView(item_view, columnParams);
				
				index = index + 1;
				if (index == 4) {
					index = 0;
				}
			}

			// Pad the last row with empty cells so columns stay aligned
			if (index > 0) {
				// E.g. with 6 items index ends at 2, so two blank cells are added.
				while (index < 4) {
					View emptyCell = inflater.inflate(R.layout.ch__draneren_up_grid__item, null);
					emptyCell.setBackgroundDrawable(null);
					row.addView(emptyCell, columnParams);
					index = index + 1;
				}
			}
			
			return page;
		}
		
		/**
		 * Removes the cached view from the pager but keeps it in viewCache for reuse.
		 */
		public void destroyItem(View container, int position, Object object) {
			ViewPager pager = (ViewPager) container;
			pager.removeView(viewCache.get(position));
		}

		public int getCount() {
			return pages.size();
		}

		/**
		 * The page is added at index 0 of the pager's children, and the view itself is returned as
		 * the key object, which isViewFromObject matches by identity.
		 */
		public Object instantiateItem(View container, int position) {
			if (viewCache.get(position) == null) {
				viewCache.put(position, createPage(position));
			}
			ViewPager pager = (ViewPager) container;
			View view = viewCache.get(position);
			pager.addView(view, 0);

			return viewCache.get(position);
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}
	
}
