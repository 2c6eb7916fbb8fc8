/*
 * Robolectric tests of the handbook's paged news lists: hot activities and dynamics for estate
 * ES01, general news, and referral dynamics. Each test opens its fragment in a host and waits for
 * rows in the list. It checks a row's text and that a click opens a detail page. The last test
 * stops the server before opening a list, checks that the error layout appears, and checks that
 * tapping it after a restart loads rows. Each test logs in first and stops the server afterwards.
 */
package com.cyrotor.other.centahouse.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainActForSecond;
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

	/**
	 * Arguments for the estate-scoped lists: the id selects ES01, and the name goes with it.
	 */
	private static DataNode estate() {
		DataNode estate = new DataNode();
		estate.putValue("EstateID", "ES01");
		estate.putValue("EstateName", "阳光花园");
		return estate;
	}

	private static ListView listOf(PagedListFragment page) {
		// Each PagedListFragment here holds its rows in the view with id list.
		return (ListView) page.getView().findViewById(com.cyrotor.cces.R.id.list);
	}

	@Test
	public void hotActivitiesShowAndARowOpensItsPage() {
		MainActForSecond host = Pages.open(HotActivityFragment.class, HotActivityFragment.createArguments(new BaseFragment(), estate()));
		HotActivityFragment page = Pages.current(host);
		ListView list = listOf(page);
		assertTrue(Pages.waitForRows(list, 1));
		assertTrue(Pages.text(Pages.rows(list).get(0)), Pages.text(Pages.rows(list).get(0)).contains("周末看房团"));
		// Exactly one row is expected, because the list is limited to this estate's activities.
		assertEquals("only the estate activities", 1, Pages.rows(list).size());

		Pages.rows(list).get(0).performClick();
		Pages.settle();
		// A row click opens CH_ShowUrlFragment as the new current page.
		assertTrue(Pages.current(host) instanceof CH_ShowUrlFragment);
	}

	@Test
	public void estateDynamicsShowUnderTheFirstTab() {
		final MainActForSecond host = Pages.open(EstateDynamicTabFragment.class, EstateDynamicTabFragment.createArguments(new BaseFragment(), estate()));
		// A one-element array lets the anonymous Callable store the fragment it finds for use
		// after the wait.
		final PagedListFragment[] list = new PagedListFragment[1];
		assertTrue(Pages.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// The first tab's list fragment sits in layout_dynamic in the host's fragment
				// manager; it is looked up on each check because it and its view appear only after
				// the tab page loads.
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
		// Opened with a null second argument.
		MainActForSecond host = Pages.open(NewsListFragment.class, NewsListFragment.newInstance(new BaseFragment(), null));
		ListView list = listOf((PagedListFragment) Pages.current(host));
		assertTrue(Pages.waitForRows(list, 1));
		// The first row must carry both the title and its publish date.
		assertTrue(Pages.text(Pages.rows(list).get(0)), Pages.text(Pages.rows(list).get(0)).contains("广州楼市周报") && Pages.text(Pages.rows(list).get(0)).contains("2026-12-11"));
		assertEquals("only the news", 1, Pages.rows(list).size());
		Pages.rows(list).get(0).performClick();
		Pages.settle();
		assertTrue(Pages.current(host) instanceof CH_ShowUrlFragment);
	}

	@Test
	public void referralDynamicOpensTheDealWithItsUnitAreaAndPrice() {
		MainActForSecond host = Pages.open(RefDynamicListFragment.class, RefDynamicListFragment.newInstance(new BaseFragment(), null));
		ListView list = listOf((PagedListFragment) Pages.current(host));
		assertTrue(Pages.waitForRows(list, 1));
		Pages.rows(list).get(0).performClick();
		Pages.settle();
		// The detail page fills its fields after opening, so the unit field is waited on before
		// the three values are compared.
		final android.support.v4.app.Fragment detail = Pages.current(host);
		assertTrue(detail instanceof com.cyrotor.other.centahouse.fragment.notmix.CH_ShowRefInfoFragment);
		final android.widget.TextView unit = (android.widget.TextView) detail.getView().findViewById(com.cyrotor.cces.R.id.txt_estate);
		assertTrue(Pages.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return unit.getText().length() > 0;
			}
		}));
		// Unit, area and price are compared with their suffixes, ㎡ and 万, as the page formats
		// them.
		assertEquals("3栋1201", unit.getText().toString());
		assertEquals("98㎡", ((android.widget.TextView) detail.getView().findViewById(com.cyrotor.cces.R.id.txt_area)).getText().toString());
		assertEquals("340万", ((android.widget.TextView) detail.getView().findViewById(com.cyrotor.cces.R.id.txt_price)).getText().toString());
	}

	@Test
	public void listThatFailsToLoadRetriesWhenTapped() throws Exception {
		// Stops the server before the list opens, so its first load fails; the @After stop still
		// runs at the end.
		StandInSession.stopServer();
		MainActForSecond host = Pages.open(HotActivityFragment.class, HotActivityFragment.createArguments(new BaseFragment(), estate()));
		final android.view.View error = Pages.current(host).getView().findViewById(com.cyrotor.cces.R.id.list_layout_error);
		assertTrue(Pages.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return error.getVisibility() == android.view.View.VISIBLE;
			}
		}));
		assertTrue(Pages.text(error).contains("加载失败，点我刷新"));
		// Restarts the server before the tap, so the retry reaches it and fills the list.
		StandInSession.startServer();
		error.performClick();
		assertTrue(Pages.waitForRows(listOf((PagedListFragment) Pages.current(host)), 1));
	}
}
