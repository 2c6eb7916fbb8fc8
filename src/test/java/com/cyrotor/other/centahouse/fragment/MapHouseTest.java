package com.cyrotor.other.centahouse.fragment;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.Screens;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.mobile.MobilePages;
import com.cyrotor.other.Pages;
import com.cyrotor.other.centahouse.PagedListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C7: the map search of the referral handbook. */
@RunWith(RobolectricTestRunner.class)
public class MapHouseTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	/** From 转介宝典's 更多楼盘, the title bar's map: its reply's search items fill the condition bar, and each estate is a marker, also when the page comes back from another tab. */
	@Test
	public void theMapShowsItsConditionsAndTheEstates() {
		MobilePages.main();
		MobilePages.tab("转介宝典");
		MobilePages.click("更多楼盘");
		assertTrue(Pages.waitForRows((ListView) MobilePages.view(R.id.list), 2));
		MobilePages.view(R.id.titlebar_other).performClick();
		Pages.settle();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof MapHouseFragment);
		MapHouseFragment map = (MapHouseFragment) MobilePages.current();
		// The map's own first move queries the city point; its reply fills the condition bar.
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("区域")));
		map.moveCamera(com.amap.api.maps2d.model.CameraPosition.fromLatLngZoom(new com.amap.api.maps2d.model.LatLng(23.12, 113.31), 13));
		assertTrue(markers(), MobilePages.waitFor(() -> markers().contains("阳光花园|35000|") && markers().contains("海景名苑|42000|")));
		assertTrue(MobilePages.current() instanceof MapHouseFragment);
		// Another tab and back: the page stack brings the same page back, and its map shows the estates again.
		MobilePages.tab("首页");
		MobilePages.tab("转介宝典");
		assertTrue(MobilePages.current() == map);
		assertTrue(markers(), MobilePages.waitFor(() -> markers().contains("海景名苑|42000|")));
	}

	/** The texts of the markers on the map page now shown. */
	private static String markers() {
		StringBuilder out = new StringBuilder();
		com.amap.api.maps2d.MapView view = (com.amap.api.maps2d.MapView) MobilePages.view(R.id.map);
		for (com.amap.api.maps2d.model.Marker m : view.getMap().getMapScreenMarkers()) {
			if (m.getObject() instanceof View) out.append(Screens.texts((View) m.getObject()));
		}
		return out.toString();
	}
}
