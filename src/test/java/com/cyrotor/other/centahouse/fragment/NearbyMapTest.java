package com.cyrotor.other.centahouse.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.cces.mobile.MobilePages;
import com.cyrotor.other.Pages;
import com.cyrotor.other.centahouse.BaseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C6: the estate's nearby map leads the navigation from the current fix to the estate; the rows' addresses open it. */
@RunWith(RobolectricTestRunner.class)
public class NearbyMapTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void stop() {
		LocationManagerProxy.setLastKnownLocation(null);
		StandInSession.stopServer();
	}

	@Test
	public void navigationWaitsForAFixThenLeadsFromItToTheEstate() {
		DataNode estate = new DataNode();
		estate.putValue("EstateID", "ES01");
		estate.putValue("Describe", "阳光花园");
		estate.putValue("YPoint", "23.13");
		estate.putValue("XPoint", "113.32");
		MainActForSecond host = Pages.open(NearbyMapFragment.class, NearbyMapFragment.createRelationData(new BaseFragment(), estate));
		android.view.View navigate = Pages.current(host).getView().findViewById(R.id.titlebar_righttext);

		navigate.performClick();
		assertEquals("正在定位中，请稍等...", Pages.lastToast());

		AMapLocation fix = new AMapLocation("lbs");
		fix.setLatitude(23.05);
		fix.setLongitude(113.25);
		LocationManagerProxy.setLastKnownLocation(fix);
		Pages.settle();
		navigate.performClick();
		Intent opened = shadowOf(host).getNextStartedActivity();
		assertNotNull(opened);
		assertEquals("http://m.amap.com/?from=23.05,113.25(from)&to=23.13,113.32(to)", opened.getData().toString());
	}

	/** The estate row of the list now shown (the first row of its list), once listed. */
	private static View firstRow() {
		ListView list = (ListView) MobilePages.firstList(MobilePages.current().getView());
		assertTrue(Pages.waitForRows(list, 1));
		return Pages.rows(list).get(0);
	}

	/** From the main screen's 转介宝典 tab: the search's 搜索 lists the estates found, whose address opens the estate's nearby map, which still marks it after another tab. */
	@Test
	public void aSearchResultsAddressOpensItsNearbyMap() {
		MobilePages.main();
		MobilePages.tab("转介宝典");
		MobilePages.view(R.id.btn_search).performClick();
		MobilePages.settle();
		MobilePages.type("请输入楼盘名称", "阳光");
		MobilePages.click("搜索");
		MobilePages.settle();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof HouseSearchResultFragment);
		firstRow().findViewById(R.id.layout_address).performClick();
		MobilePages.settle();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof NearbyMapFragment);
		// Another tab and back: the page stack brings the same page back, whose map still marks the estate.
		MobilePages.tab("首页");
		MobilePages.tab("转介宝典");
		assertEquals(1, ((com.amap.api.maps2d.MapView) MobilePages.view(R.id.map)).getMap().getMapScreenMarkers().size());
	}

	/** From the main screen's 转介宝典 tab: a 转介动态 deal's estate address opens the estate's nearby map. */
	@Test
	public void aReferralDealsAddressOpensItsNearbyMap() {
		MobilePages.main();
		MobilePages.tab("转介宝典");
		MobilePages.waitForText("转介动态");
		MobilePages.click("转介动态");
		firstRow().performClick();
		MobilePages.settle();
		final View address = MobilePages.view(R.id.layout_address);
		assertTrue(MobilePages.waitFor(() -> address.isShown()));
		address.performClick();
		MobilePages.settle();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof NearbyMapFragment);
	}
}
