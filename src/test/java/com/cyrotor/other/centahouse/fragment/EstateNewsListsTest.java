/*
 * Robolectric tests of the referral handbook's news lists: hot activities and estate dynamics for
 * estate ES01, the news list, and the 转介动态 deal pages. Each list test waits for rows loaded from
 * the server, checks the first row's text and that tapping a row opens CH_ShowUrlFragment. The
 * deal test uses deal to open a dynamic and read six text fields, and focusIcon to see which
 * drawable the card's 关注 button shows, so following and the unfollow prompt can be checked. The
 * last test stops the server to cause a load error, restarts it and taps the error view to reload.
 */
package com.cyrotor.other.centahouse.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.cces.mobile.MobilePages;
import com.cyrotor.other.Pages;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.PagedListFragment;
import com.cyrotor.other.centahouse.fragment.notmix.CH_ShowUrlFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** C11-C14: the estate news lists of the referral handbook, loaded from the stand-in's messages. */
@RunWith(RobolectricTestRunner.class)
public class EstateNewsListsTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	private static DataNode estate() {
		// A fresh node on each call, so changes made by one test never reach another.
		DataNode estate = new DataNode();
		estate.putValue("EstateID", "ES01");
		estate.putValue("EstateName", "阳光花园");
		return estate;
	}

	private static ListView listOf(PagedListFragment page) {
		// PagedListFragment pages keep their rows in the view with id list.
		return (ListView) page.getView().findViewById(com.cyrotor.cces.R.id.list);
	}

	@Test
	public void hotActivitiesShowAndARowOpensItsPage() {
		MainActForSecond host = Pages.open(HotActivityFragment.class, HotActivityFragment.createArguments(new BaseFragment(), estate()));
		HotActivityFragment page = Pages.current(host);
		ListView list = listOf(page);
		assertTrue(Pages.waitForRows(list, 1));
		assertTrue(Pages.text(Pages.rows(list).get(0)), Pages.text(Pages.rows(list).get(0)).contains("周末看房团"));
		// Exactly one row shows the list holds only the estate's activities rather than every
		// message.
		assertEquals("only the estate activities", 1, Pages.rows(list).size());

		Pages.rows(list).get(0).performClick();
		Pages.settle();
		assertTrue(Pages.current(host) instanceof CH_ShowUrlFragment);
	}

	@Test
	public void estateDynamicsShowUnderTheFirstTab() {
		final MainActForSecond host = Pages.open(EstateDynamicTabFragment.class, EstateDynamicTabFragment.createArguments(new BaseFragment(), estate()));
		// A one-element array lets the anonymous Callable hand back the fragment it found, since
		// the locals it captures must be final.
		final PagedListFragment[] list = new PagedListFragment[1];
		assertTrue(Pages.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// The dynamics list is a fragment placed in layout_dynamic that may not exist yet
				// when the host opens, so it is looked up again on every poll until its view and a
				// row are there.
				list[0] = (PagedListFragment) host.getSupportFragmentManager().findFragmentById(com.cyrotor.cces.R.id.layout_dynamic);
				return list[0] != null && list[0].getView() != null && Pages.rows(listOf(list[0])).size() > 0;
			}
		}));
		assertTrue(Pages.text(Pages.rows(listOf(list[0])).get(0)).contains("阳光花园成交喜报"));
		Pages.rows(listOf(list[0])).get(0).performClick();
		Pages.settle();
		assertTrue(Pages.current(host) instanceof CH_ShowUrlFragment);
	}

	@Test
	public void newsShowAndARowOpensTheNewsPage() {
		MainActForSecond host = Pages.open(NewsListFragment.class, NewsListFragment.newInstance(new BaseFragment(), null));
		ListView list = listOf((PagedListFragment) Pages.current(host));
		assertTrue(Pages.waitForRows(list, 1));
		// The first row must show both the title and the date 2026-12-11.
		assertTrue(Pages.text(Pages.rows(list).get(0)), Pages.text(Pages.rows(list).get(0)).contains("广州楼市周报") && Pages.text(Pages.rows(list).get(0)).contains("2026-12-11"));
		assertEquals("only the news", 1, Pages.rows(list).size());
		Pages.rows(list).get(0).performClick();
		Pages.settle();
		assertTrue(Pages.current(host) instanceof CH_ShowUrlFragment);
	}

	/** C14 from 转介宝典's 转介动态 row: each dynamic opens its own deal (unit, area, price) over its estate's card; the card's 关注 follows an estate, counting it, and asks before unfollowing a followed one. */
	@Test
	public void referralDynamicOpensTheDealWithItsUnitAreaAndPrice() {
		MobilePages.main();
		MobilePages.tab("转介宝典");
		MobilePages.waitForText("转介动态");
		MobilePages.click("转介动态");
		ListView list = (ListView) MobilePages.view(com.cyrotor.cces.R.id.list);
		assertTrue(Pages.waitForRows(list, 2));
		// The expected string is the six fields deal reads, each followed by a bar: unit 8栋602,
		// area 128㎡, price 540万, then the estate's name 海景名苑, its price 42000 and its address
		// 滨江路8号.
		assertEquals("8栋602|128㎡|540万|海景名苑|42000|滨江路8号|", deal(list, "海景名苑8栋602成交"));
		// 海景名苑 starts unfollowed with ch__state_focus; tapping 关注 must switch it to
		// ch__state_focus_active and raise its count to 2.
		assertEquals(com.cyrotor.cces.R.drawable.ch__state_focus, focusIcon());
		MobilePages.view(com.cyrotor.cces.R.id.layout_item).findViewById(com.cyrotor.cces.R.id.inner_btn_2).performClick();
		assertTrue(MobilePages.waitFor(() -> focusIcon() == com.cyrotor.cces.R.drawable.ch__state_focus_active));
		// The button's second child holds the count text; its first child is the icon that
		// focusIcon reads.
		assertEquals("2", ((android.widget.TextView) ((android.view.ViewGroup) MobilePages.view(com.cyrotor.cces.R.id.layout_item).findViewById(com.cyrotor.cces.R.id.inner_btn_2)).getChildAt(1)).getText().toString());
		// Going back returns to the dynamics list, which the same ListView reference still shows.
		MobilePages.current().back();
		Pages.settle();
		assertEquals("3栋1201|98㎡|340万|阳光花园|35000|天河路1号|", deal(list, "阳光花园3栋1201成交"));
		// 阳光花园 is already followed, so tapping 关注 there asks 是否取消关注？ instead of unfollowing at
		// once.
		assertEquals(com.cyrotor.cces.R.drawable.ch__state_focus_active, focusIcon());
		MobilePages.view(com.cyrotor.cces.R.id.layout_item).findViewById(com.cyrotor.cces.R.id.inner_btn_2).performClick();
		assertTrue(MobilePages.dialog(), MobilePages.dialog().contains("是否取消关注？"));
	}

	/** Opens the row of the dynamics list showing title; returns the deal's unit, area and price and its estate's name, price and address. */
	private static String deal(ListView list, String title) {
		for (android.view.View row : Pages.rows(list)) {
			// Clicks every row whose text contains title, so the title should match one row only.
			if (Pages.text(row).contains(title)) row.performClick();
		}
		Pages.settle();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof com.cyrotor.other.centahouse.fragment.notmix.CH_ShowRefInfoFragment);
		final android.widget.TextView unit = (android.widget.TextView) MobilePages.view(com.cyrotor.cces.R.id.txt_estate);
		// The card is filled in after its data arrives, so the test waits until txt_estate has
		// text before reading the fields.
		assertTrue(Pages.waitFor(() -> unit.getText().length() > 0));
		StringBuilder out = new StringBuilder();
		// Fields are appended in this fixed order with a bar after each, giving the
		// unit|area|price|estate|estate price|address| form the test compares.
		for (int id : new int[] { com.cyrotor.cces.R.id.txt_estate, com.cyrotor.cces.R.id.txt_area, com.cyrotor.cces.R.id.txt_price, com.cyrotor.cces.R.id.inner_title, com.cyrotor.cces.R.id.inner_price, com.cyrotor.cces.R.id.inner_desc }) {
			out.append(((android.widget.TextView) MobilePages.view(id)).getText()).append('|');
		}
		return out.toString();
	}

	/** The picture of the deal card's 关注 button. */
	private static int focusIcon() {
		android.widget.ImageView icon = (android.widget.ImageView) ((android.view.ViewGroup) MobilePages.view(com.cyrotor.cces.R.id.layout_item).findViewById(com.cyrotor.cces.R.id.inner_btn_2)).getChildAt(0);
		// Robolectric records which resource a drawable was made from, so the icon is compared by
		// resource id rather than by its pixels.
		return org.robolectric.Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listThatFailsToLoadRetriesWhenTapped() throws Exception {
		// Stopping the server before the page opens makes its first load fail and shows
		// list_layout_error.
		StandInSession.stopServer();
		MainActForSecond host = Pages.open(HotActivityFragment.class, HotActivityFragment.createArguments(new BaseFragment(), estate()));
		final android.view.View error = Pages.current(host).getView().findViewById(com.cyrotor.cces.R.id.list_layout_error);
		assertTrue(Pages.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return error.getVisibility() == android.view.View.VISIBLE;
			}
		}));
		assertTrue(Pages.text(error).contains("加载失败，点我刷新"));
		// Restarting before the tap lets the reload started by the error view succeed.
		StandInSession.startServer();
		error.performClick();
		assertTrue(Pages.waitForRows(listOf((PagedListFragment) Pages.current(host)), 1));
	}
}
