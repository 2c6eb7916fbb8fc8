/*
 * Shows a titled, paged grid of ActionItem icons with labels as the content DraneRen slides up.
 * buildRows splits the items into pages of 8, and GridPagerAdapter lays each page out in a
 * ViewPager as rows of 4 equal cells. A strip of dots below tracks the current page. Tapping a
 * cell removes the menu at once and passes the item's code to the listener. The cancel button, the
 * background and the empty space in a grid row slide the menu out with hide().
 */
package com.cyrotor.bagency.popup;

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

import com.cyrotor.bagency.popup.ActionItem.ActionListener;
import com.cyrotor.cces.R;
import com.alvafen.util.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PullUpGridMenu extends DraneRen {
	private String title;
	private List<ActionItem> items;
	private ActionListener listener;
	
	public PullUpGridMenu(Context context, FrameLayout container, String title, List<ActionItem> items) {
		super(context, container);
		this.title = title;
		this.items = items;
	}
	
	/**
	 * Each array holds one page of up to 8 items: e.g. 19 items give pages of 8, 8 and 3. Null or
	 * empty items give no pages.
	 */
	private List<ActionItem[]> buildRows(){
		List<ActionItem[]> rows = new ArrayList<>();
		if (items == null || items.size() <= 0) {
			return rows;
		}
		
		int index = 0;
		int pageSize = 8;
		// Whole pages are filled first; any remainder becomes a shorter last page.
		int pageCount = items.size() / pageSize;
		for(int i = 0; i < pageCount; i++){
			ActionItem[] row = new ActionItem[pageSize];
			for(int j = 0; j < pageSize; j++){
				row[j] = items.get(index++);
			}
			rows.add(row);
		}
		if(index < items.size()){
			ActionItem[] row = new ActionItem[items.size() - index];
			for(int j = 0; j < row.length; j++){
				row[j] = items.get(index++);
			}
			rows.add(row);
		}
		
		return rows;
	}
	
	public void setOnItemClickListener(ActionListener listener) {
		this.listener = listener;
	}

	@Override
	public View createContentView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView = inflater.inflate(R.layout.draneren_up_grid, null);
		contentView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		//标题
		((TextView)contentView.findViewById(R.id.title)).setText(title);
		//菜单项列表
		ViewPager viewpager = (ViewPager) contentView.findViewById(R.id.viewpager);
		GridPagerAdapter adapter = new GridPagerAdapter(this, buildRows());
		viewpager.setAdapter(adapter);
		// No pages, or a single page of 4 or fewer items, fits one 80 dp grid row; anything more
		// gets room for two rows.
		if(adapter.getCount() == 0 || (adapter.getCount() == 1 && adapter.getRow(0).length <= 4)){
			viewpager.getLayoutParams().height = ScreenUtil.dpToPx(80);
		}else{
			viewpager.getLayoutParams().height = ScreenUtil.dpToPx(160);
		}
		//页码指示器
		final LinearLayout dots = (LinearLayout) contentView.findViewById(R.id.viewpager_dots);
		//padding指示器图标
		int padding = ScreenUtil.dpToPx(2);
		// 2 dp doubled gives 4 dp on each side of each dot.
		padding =  padding + padding;
		ImageView dot;
		for(int i = 0, pageCount = adapter.getCount(); i < pageCount; i++){
			dot = new ImageView(context);
			dot.setImageResource(R.drawable.draneren_dot_normal);
			dot.setPadding(padding, 0, padding, 0);
			dots.addView(dot);
		}
		if (dots.getChildCount() > 0) {
			((ImageView)dots.getChildAt(0)).setImageResource(R.drawable.draneren_dot_select);
		}
		// The dots strip's tag holds the selected page index, starting at 0, so the page listener
		// knows which dot to reset.
		dots.setTag(0);
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				int oldPositon = (Integer)dots.getTag();
				((ImageView)dots.getChildAt(oldPositon)).setImageResource(R.drawable.draneren_dot_normal);
				((ImageView)dots.getChildAt(position)).setImageResource(R.drawable.draneren_dot_select);				
				dots.setTag(position);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
		Button btn_cancel = (Button) contentView.findViewById(R.id.btn_cancel);
		btn_cancel.setText("取    消");
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hide();
			}
		});

		return contentView;
	}
	

	/**
	 * Builds one view per page and caches it; each entry of rows is one page from buildRows.
	 */
	private static class GridPagerAdapter extends PagerAdapter {
		private PullUpGridMenu owner;
		private Context context;
		private LayoutInflater inflater;
		private List<ActionItem[]> rows;
		private LinearLayout.LayoutParams rowLayoutParams;
		private LinearLayout.LayoutParams itemLayoutParams;
		public HashMap<Integer, View> pageViews;
		
		public GridPagerAdapter(PullUpGridMenu owner, List<ActionItem[]> rows) {
			this.owner = owner;
			this.context = owner.context;
			this.inflater = LayoutInflater.from(context);
			this.rows = rows;
			this.pageViews = new HashMap<>();
			
			int rowHeight = ScreenUtil.dpToPx(80);
			rowLayoutParams = ScreenUtil.LayoutParamsHelper.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
			// Weight 1 with zero width gives every cell in a row the same width.
			itemLayoutParams = ScreenUtil.LayoutParamsHelper.linearWeighted(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		}
		
		public ActionItem[] getRow(int position){
			return this.rows.get(position);
		}
		
		public View createPage(int position){
			LinearLayout pageLayout = new LinearLayout(context);
			pageLayout.setOrientation(LinearLayout.VERTICAL);
			
			int columnCount = 4;
			ActionItem[] row = rows.get(position);
			LinearLayout linearLayout = null;
			int index = 0;
			// index counts cells in the current grid row and wraps at 4, so a new row starts on
			// every fifth item.
			for(ActionItem item : row){
				if(index == 0){
					linearLayout = new LinearLayout(context);
					pageLayout.addView(linearLayout, rowLayoutParams);
					// Clicks on row space not covered by a cell slide the menu out.
					linearLayout.setOnClickListener(cancelListener);
				}
				View itemView = inflater.inflate(R.layout.draneren_up_grid__item, null);
				//文字
				TextView textView = (TextView) itemView.findViewById(R.id.item_text);
				textView.setText(item.getLabel());
				//图标
				ImageView item_img = (ImageView) itemView.findViewById(R.id.item_img);
				item_img.setImageDrawable(item.getIcon());
				// The item rides on the view's tag so the shared click listener knows which one
				// was tapped.
				itemView.setTag(item);
				itemView.setOnClickListener(itemClickListener);
				linearLayout.addView(itemView, itemLayoutParams);
				if(++index == columnCount){
					index = 0;
				}
			}
			// Pads a partial last row with blank cells so the real ones keep a quarter width each;
			// e.g. 3 items get one filler.
			if(index > 0){
				for(; index < columnCount; index++){
					View itemView = inflater.inflate(R.layout.draneren_up_grid__item, null);
					itemView.setBackgroundDrawable(null);
					linearLayout.addView(itemView, itemLayoutParams);
				}
			}
			return pageLayout;
		}

		/**
		 * Detaches the page from the pager but keeps it cached in pageViews.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Each position's page is created once and kept in pageViews, so a later visit
			// reattaches the same view.
			if(pageViews.get(position) == null){
				pageViews.put(position, createPage(position));
			}
			((ViewPager) container).addView(pageViews.get(position), 0);
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page view is its own key, since instantiateItem returns the view itself.
			return view == object;
		}
		
		private View.OnClickListener cancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				owner.hide();
			}
		};
		
		private View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the menu without animation before notifying the listener with the tapped
				// item's code.
				owner.dismiss();
				if (owner.listener != null) {
					owner.listener.onAction(((ActionItem)v.getTag()).getCode());
				}
			}
		};
	}
}
