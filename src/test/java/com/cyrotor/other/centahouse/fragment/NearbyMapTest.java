/*
 * Opens the nearby map for an estate point and checks that navigation first reports that it is
 * still locating, then, once a fix arrives, starts a view whose address leads from the fix to the
 * estate.
 */
package com.cyrotor.other.centahouse.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.other.Pages;
import com.cyrotor.other.centahouse.BaseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C6: the estate's nearby map leads the navigation from the current fix to the estate. */
@RunWith(RobolectricTestRunner.class)
public class NearbyMapTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void stop() {
		// The last known location is static for the whole run, so it is cleared after each test,
		// even when an assertion failed midway.
		LocationManagerProxy.setLastKnownLocation(null);
		StandInSession.stopServer();
	}

	@Test
	public void navigationWaitsForAFixThenLeadsFromItToTheEstate() {
		DataNode estate = new DataNode();
		estate.putValue("EstateID", "ES01");
		estate.putValue("Describe", "阳光花园");
		// The navigation address puts YPoint first and XPoint second, giving 23.13,113.32 in its
		// to part.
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
		// The fix reaches the map's listener through a post on the main looper; without this
		// settle, the second click would still see no fix.
		Pages.settle();
		navigate.performClick();
		Intent opened = shadowOf(host).getNextStartedActivity();
		assertNotNull(opened);
		assertEquals("http://m.amap.com/?from=23.05,113.25(from)&to=23.13,113.32(to)", opened.getData().toString());
	}
}
