/*
 * Robolectric tests that drive the followed-estates list, an estate's browse records and its
 * matched customers through their pages, and check the rows shown against what the session's
 * server returns. Each test runs between logging in as an agent and stopping the server. Pages are
 * opened in one of two ways: directly through Pages.open with their arguments, or by clicking from
 * the main screen with MobilePages. Lists are read only after waitForRows reports that rows have
 * arrived.
 */
package com.cyrotor.other.centahouse.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.Screens;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.cces.mobile.MobilePages;
import com.cyrotor.other.Pages;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.PagedListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** C9 my followed estates (unfollow by swipe-delete), C10 the estate's browse records, C10b its matched customers. */
@RunWith(RobolectricTestRunner.class)
public class FollowAndBrowseTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	private static ListView listOf(PagedListFragment page) {
		// Every list page here is read through R.id.list; a page without that view would give
		// null.
		return (ListView) page.getView().findViewById(R.id.list);
	}

	private static int followedOnServer() {
		// Counts the rows under Obj straight from the mobile API for employee E001, so the follow
		// state is checked on the server rather than on screen.
		return App.sessionManager.getMobileApi().getMobileMyAttention("{\"EmpID\":\"E001\"}").getData().getChild("Obj").getChildren("rows").size();
	}

	@Test
	public void followedEstateShowsAndDeletingItUnfollowsOnTheServer() {
		// MineFragmentNew opens it with no arguments
		MainActForSecond host = Pages.open(AttentionFragment.class, null);
		final ListView list = listOf((PagedListFragment) Pages.current(host));
		// waitForRows returns false if no row arrives in time, so the test fails here instead of
		// indexing an empty list.
		assertTrue(Pages.waitForRows(list, 1));
		View row = Pages.rows(list).get(0);
		assertTrue(Pages.text(row).contains("阳光花园"));
		assertEquals(1, followedOnServer());

		// The delete button is clicked directly, and the dialog it raises is then accepted by
		// Pages.confirm.
		row.findViewById(R.id.inner_btn_del).performClick();
		Pages.confirm();
		// Removal happens asynchronously, so the list is polled until empty before the server
		// count is compared.
		assertTrue(Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Pages.rows(list).isEmpty();
			}
		}));
		assertEquals(0, followedOnServer());
	}

	/** C9 from the main screen's 我的 tab (MineFragmentNew), its 关注 tile: a followed estate's row shows the estate's price, address and counts; its address opens the nearby map, whose 导航 leads to that estate's point. */
	@Test
	public void aFollowedEstatesAddressOpensItsNearbyMap() {
		MobilePages.main();
		MobilePages.tab("我的");
		MobilePages.click("关注");
		final ListView list = listOf((PagedListFragment) MobilePages.current());
		assertTrue(Pages.waitForRows(list, 1));
		View row = Pages.rows(list).get(0);
		// Pages.text joins a row's texts with "|", so this string is name, price, unit, sale
		// state, address, feature and three counts in layout order.
		assertTrue(Pages.text(row), Pages.text(row).contains("阳光花园|35000|元/㎡|在售|天河路1号|南北通透|2|1|3|"));
		row.findViewById(R.id.layout_address).performClick();
		Pages.settle();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof NearbyMapFragment);
		assertTrue(Screens.texts(MobilePages.current().getView()).startsWith("地图|导航|"));

		// A last known location of 23.05, 113.25 is set and settled so the map has a starting
		// point before 导航 is clicked.
		com.amap.api.location.AMapLocation fix = new com.amap.api.location.AMapLocation("lbs");
		fix.setLatitude(23.05);
		fix.setLongitude(113.25);
		com.amap.api.location.LocationManagerProxy.setLastKnownLocation(fix);
		Pages.settle();
		MobilePages.current().getView().findViewById(R.id.titlebar_righttext).performClick();
		// Cleared right after the click so that later steps do not start with this location.
		com.amap.api.location.LocationManagerProxy.setLastKnownLocation(null);
		// The link runs from the set location to the estate's own point, 23.13,113.32.
		assertEquals("http://m.amap.com/?from=23.05,113.25(from)&to=23.13,113.32(to)",
				org.robolectric.Shadows.shadowOf(MobilePages.activity()).getNextStartedActivity().getData().toString());
	}

	@Test
	public void browseRecordsShowWhoBrowsedTheEstate() {
		DataNode estate = new DataNode();
		estate.putValue("EstateID", "ES01");
		// The arguments come from a bare BaseFragment and a node that carries only EstateID ES01.
		MainActForSecond host = Pages.open(BrowseListFragment.class, BrowseListFragment.createBrowseRelation(new BaseFragment(), estate));
		ListView list = listOf((PagedListFragment) Pages.current(host));
		assertTrue(Pages.waitForRows(list, 1));
		String shown = Pages.text(Pages.rows(list).get(0));
		assertTrue(shown, shown.contains("李四") && shown.contains("2026-12-12") && shown.contains("天河一部"));
		// a tap on a row reads its record and stays on the page
		Pages.rows(list).get(0).performClick();
		assertTrue(Pages.current(host) instanceof BrowseListFragment);
	}

	@Test
	public void browseRecordsOfAnEstateNobodyBrowsedShowTheEmptyText() {
		DataNode estate = new DataNode();
		estate.putValue("EstateID", "ES02");
		// ES02 has no browse records, so the list never fills; the test polls for the error layout
		// instead of rows.
		MainActForSecond host = Pages.open(BrowseListFragment.class, BrowseListFragment.createBrowseRelation(new BaseFragment(), estate));
		final View page = Pages.current(host).getView();
		assertTrue(Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return page.findViewById(R.id.list_layout_error).getVisibility() == View.VISIBLE;
			}
		}));
		assertTrue(Pages.text(page.findViewById(R.id.list_layout_error)).contains("没有找到浏览记录"));
	}

	@Test
	public void matchedCustomersShowAndOneIsTakenToANewReferral() {
		DataNode estate = new DataNode();
		estate.putValue("EstateID", "ES01");
		MainActForSecond host = Pages.open(EstateMatchListFragment.class, EstateMatchListFragment.newArguments(new BaseFragment(), estate));
		ListView list = listOf((PagedListFragment) Pages.current(host));
		assertTrue(Pages.waitForRows(list, 1));
		View row = null;
		// The last row containing 陈先生 is kept; if none matches, row stays null and the click below
		// throws.
		for (View r : Pages.rows(list)) {
			if (Pages.text(r).contains("陈先生")) row = r;
		}
		row.findViewById(R.id.inner_status_img).performClick();
		Pages.settle();
		// The status image starts a referral, and the new form's layout_list must name the chosen
		// customer.
		assertTrue(Pages.current(host) instanceof AddReferralFragment);
		assertTrue(Pages.text(Pages.current(host).getView().findViewById(R.id.layout_list)).contains("陈先生"));
	}
}
