/*
 * Shows a pull-down grid menu: createView inflates the panel, splits the options into pages of at
 * most eight and hands them to a ViewPager whose adapter lays each page out as rows of four cells.
 * A row of dots under the pager tracks the current page, and the dots view's tag holds the
 * selected page index. Tapping a cell calls hideImmediately and then reports the option's code to
 * the listener from setItemClickListener. Tapping a row's empty area, the panel background or the
 * cancel button calls hide.
 */
package com.cyrotor.bagencyold.old.pulldown;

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
import com.alvafen.util.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 网格下拉菜单：用ViewPager
 */
public class PullGridMenu extends BaseDraneRen {
	/**
	 * 菜单列表：一维数组
	 */
	private List<MenuOption> items;
	
	/**
	 * 菜单标题
	 */
	private String title;
	
	/**
	 * Receives the code of a tapped option; when it is null, a tap only hides the menu.
	 */
	private MenuOption.OnItemClickListener itemClickListener;

	public PullGridMenu(Context context, FrameLayout container, String title, List<MenuOption> items) {
		super(context, container);
		this.title = title;
		this.items = items;
	}

	/**
	 * 把项目列表拆分为二维数组：<br>
	 * 每页最多8个
	 */
	private List<MenuOption[]> splitIntoPages() {
		List<MenuOption[]> newList = new ArrayList<MenuOption[]>();
		// No items gives an empty page list, which createView treats as a one-row pager with no
		// dots.
		if (items == null || items.size() <= 0) {
			return newList;
		}
		final int ROW_ITEM = 8;
		int i = 0;
		// Full pages come first, counted by integer division: 19 items give 2 pages of 8 and leave
		// i at 16.
		for (int page = 0, pageCount = items.size() / ROW_ITEM; page < pageCount; page++) {
			MenuOption[] row = new MenuOption[ROW_ITEM];
			for (int j = 0; j < row.length; j++, i++) {
				row[j] = items.get(i);
			}
			newList.add(row);
		}
		// Leftover items form a shorter last page, so 19 items end with a page of 3; exactly 16
		// items add nothing here.
		if (i < items.size()) {
			MenuOption[] row = new MenuOption[items.size() - i];
			for (int j = 0; j < row.length; j++, i++) {
				row[j] = items.get(i);
			}
			newList.add(row);
		}
		return newList;
	}

	public void setItemClickListener(MenuOption.OnItemClickListener listener) {
		itemClickListener = listener;
	}

	/**
	 * Builds each page view lazily and keeps it in viewCache, so swiping back to a page reuses the
	 * view already built.
	 */
	private static class GridPagerAdapter extends PagerAdapter {
		public HashMap<Integer, View> viewCache;
		private LinearLayout.LayoutParams rowLayoutParams;
		private LinearLayout.LayoutParams cellLayoutParams;
		private List<MenuOption[]> rows;
		private Context context;
		private LayoutInflater inflater;

		private PullGridMenu owner;

		public GridPagerAdapter(PullGridMenu owner, List<MenuOption[]> rows) {
			this.owner = owner;
			this.context = this.owner.context;
			this.inflater = LayoutInflater.from(context);
			this.rows = rows;
			viewCache = new HashMap<Integer, View>();
			// Each row is 80dp high, and each cell has zero width with weight 1, so the cells of a
			// row share its width equally.
			rowLayoutParams = ScreenUtil.LayoutParamsHelper.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.dpToPx(80));
			cellLayoutParams = ScreenUtil.LayoutParamsHelper.linearWeighted(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		}

		public MenuOption[] getPage(int which) {
			return rows.get(which);
		}

		/**
		 * i counts the cells in the current row: a new row starts when i is 0, and i wraps back to
		 * 0 after the fourth cell. A full page of 8 therefore makes two rows (160dp), which
		 * matches the pager height that createView picks.
		 */
		public View buildPage(int index) {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			MenuOption[] row = rows.get(index);
			LinearLayout l = null;
			int i = 0;
			for (MenuOption ri : row) {
				if (i == 0) {
					l = new LinearLayout(context);
					layout.addView(l, rowLayoutParams);
					// A tap on a row outside its cells closes the menu, like a tap on the
					// background.
					l.setOnClickListener(onCloseClickListener);
				}
				View viewItem = inflater.inflate(R.layout.bpullmenu_up_grid__item, null);
				((TextView) viewItem.findViewById(R.id.item_text)).setText(ri.getTitle());
				((ImageView) viewItem.findViewById(R.id.item_img)).setImageDrawable(ri.getIcon());
				// The option is stored as the view's tag, so the shared click listener can read
				// its code.
				viewItem.setTag(ri);
				viewItem.setOnClickListener(onItemClickListener);
				l.addView(viewItem, cellLayoutParams);
				i++;
				if (i == 4) {
					i = 0;
				}
			}
			//补满每一行的单元格
			if (i > 0) {
				// Pads a partial last row with blank cells up to four, so the real cells keep the
				// width they have in full rows; 5 items leave i at 1 and add three blanks.
				for (; i < 4; i++) {
					View emptyItem = inflater.inflate(R.layout.bpullmenu_up_grid__item, null);
					emptyItem.setBackgroundDrawable(null);
					l.addView(emptyItem, cellLayoutParams);
				}
			}
			return layout;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(viewCache.get(position));
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// The page is built on first request; destroyItem only detaches it, so later requests
			// reuse the cached view.
			if (viewCache.get(position) == null) {
				viewCache.put(position, buildPage(position));
			}
			((ViewPager) container).addView(viewCache.get(position), 0);
			// The page view itself is the key object, and isViewFromObject matches it by identity.
			return viewCache.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		private View.OnClickListener onCloseClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				owner.hide();
			}
		};

		private View.OnClickListener onItemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				owner.hideImmediately();
				if (owner.itemClickListener != null) {
					owner.itemClickListener.onItemClick(((MenuOption) view.getTag()).getCode());
				}
			}
		};
	};

	@Override
	public View createView() {
		View view = LayoutInflater.from(context).inflate(R.layout.bpullmenu_up_grid, null);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		((TextView) view.findViewById(R.id.title)).setText(title);
		
		ViewPager pager = (ViewPager) view.findViewById(R.id.viewpager);
		GridPagerAdapter adapter = new GridPagerAdapter(this, splitIntoPages());
		pager.setAdapter(adapter);

		//没有页，或只有一页且菜单数量不超过4个时，只取一行（80dp）高度
		if (adapter.getCount() == 0 || (adapter.getCount()== 1 && adapter.getPage(0).length <= 4)) {
			// One 80dp row is enough when there are no pages, or one page of at most four options;
			// otherwise two rows are used. For example, 3 options give 80dp and 6 options give
			// 160dp.
			pager.getLayoutParams().height = ScreenUtil.dpToPx(80);
		} else {
			pager.getLayoutParams().height = ScreenUtil.dpToPx(160);
		}
		LinearLayout dots = (LinearLayout) view.findViewById(R.id.viewpager_dots);
		int dotPadding = ScreenUtil.dpToPx(2);
		// The 2dp value is doubled and applied to both the left and the right of each dot.
		dotPadding = dotPadding + dotPadding;
		for (int i = 0, count = adapter.getCount(); i < count; i++) {
			ImageView dot = new ImageView(context);
			dot.setImageResource(R.drawable.draneren_dot_normal);
			dot.setPadding(dotPadding, 0, dotPadding, 0);
			dots.addView(dot);
		}
		if (adapter.getCount() > 0) {
			((ImageView) dots.getChildAt(0)).setImageResource(R.drawable.draneren_dot_select);
		}
		// The tag remembers the selected page, so onPageSelected can reset the previous dot
		// directly.
		dots.setTag(0);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int selectedPage) {
				int prevPage = (Integer) dots.getTag();
				((ImageView) dots.getChildAt(prevPage)).setImageResource(R.drawable.draneren_dot_normal);
				((ImageView) dots.getChildAt(selectedPage)).setImageResource(R.drawable.draneren_dot_select);
				dots.setTag(selectedPage);
			}
		});

		Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		cancelButton.setText("取    消");
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		return view;
	};
}
