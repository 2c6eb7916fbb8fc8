package com.cyrotor.cces.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyrotor.cces.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The paging of a list as PagedListFragment drives it: the footer asks once for the next page, tells the rows
 * loaded of the total, and stops asking when all are in; pulling down asks for the first page.
 */
@RunWith(RobolectricTestRunner.class)
public class XListViewTest {

	private XListView list;
	private int refreshes;
	private int loads;

	@Before
	public void build() {
		list = new XListView(App.getContext());
		list.setAdapter(new ArrayAdapter<String>(App.getContext(), android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
		list.setXListViewListener(new XListView.XListViewListener() {
			@Override
			public void onRefresh() {
				refreshes++;
			}

			@Override
			public void onLoadMore() {
				loads++;
			}
		});
	}

	private TextView footer() {
		ListAdapter adapter = list.getAdapter();
		return (TextView) adapter.getView(adapter.getCount() - 1, null, list);
	}

	/** What PagedListFragment.applyPageResult does with a page's total. */
	private void pageLoaded(int total, int pageIndex) {
		list.setPageInfo(total, pageIndex, 20);
		list.setPullLoadEnable(total > pageIndex * 20);
		list.onItemsAppended();
	}

	@Test
	public void footerLoadsEachNextPageOnceUntilAllAreIn() {
		pageLoaded(45, 1);
		assertEquals(View.VISIBLE, footer().getVisibility());
		assertEquals("加载更多 (20/45)", footer().getText().toString());

		footer().performClick();
		footer().performClick();
		assertEquals(1, loads);
		assertEquals("正在加载... (20/45)", footer().getText().toString());

		pageLoaded(45, 2);
		assertEquals("加载更多 (40/45)", footer().getText().toString());
		footer().performClick();
		assertEquals(2, loads);

		pageLoaded(45, 3);
		assertEquals("已全部加载 (45/45)", footer().getText().toString());
		footer().performClick();
		assertEquals(2, loads);
	}

	@Test
	public void scrollingToTheEndLoadsMoreButNotWhileRefreshing() {
		pageLoaded(45, 1);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);

		list.startRefresh();
		assertEquals(1, refreshes);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(0, loads);

		list.stopRefresh();
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(1, loads);
	}
}
