package com.cyrotor.other.attention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.Screens;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.WebPages;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.cces.view.MyHCountsView;
import com.cyrotor.cces.view.MyPhotoGallery;
import com.cyrotor.other.Pages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** A-1 my followed estates, A-2 the estate detail with its follow toggle, A-3 activities, A-5 browse records, A-9 my posts. */
@RunWith(RobolectricTestRunner.class)
public class AttentionEstatesTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	static ListView listOf(Fragment page) {
		return (ListView) page.getView().findViewById(R.id.list);
	}

	static boolean waitForText(final View view, final String text) {
		return Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Pages.text(view).contains(text);
			}
		});
	}

	private static DataNode estate(String id) {
		DataNode estate = new DataNode();
		estate.putValue("EstateID", id);
		return estate;
	}

	private static int followedOnServer() {
		return App.sessionManager.getMobileApi().getMobileMyAttention("{\"EmpID\":\"E001\"}").getData().getChild("Obj").getChildren("rows").size();
	}

	@Test
	public void followedEstatesListOpensTheEstateDetail() {
		MainActForSecond host = Pages.open(AttentionListFragment.class, null);
		ListView list = listOf(Pages.current(host));
		assertTrue(Pages.waitForRows(list, 1));
		View row = Pages.rows(list).get(0);
		assertTrue(Pages.text(row).contains("阳光花园"));

		row.performClick();
		Pages.settle();
		Fragment detail = Pages.current(host);
		assertTrue(detail instanceof EstateDetailAct);
		assertTrue(waitForText(detail.getView(), "天河路1号"));
		// its photos play while it shows; leaving the app stops them (the page's onStop)
		assertTrue(Pages.waitFor(() -> playingGalleries() == 1));
		Screens.leave(host);
		assertEquals(0, playingGalleries());
	}

	/** The photo galleries whose auto-play runs. */
	private static long playingGalleries() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof MyPhotoGallery.AutoPlayThread && !((MyPhotoGallery.AutoPlayThread) t).isCancelled()).count();
	}

	/** The 关注 toggle of the estate detail now shown. */
	private static View focusToggle(View page) throws Exception {
		MyHCountsView counts = (MyHCountsView) page.findViewById(R.id.layout_h);
		java.lang.reflect.Field focus = MyHCountsView.class.getDeclaredField("focusLayout");
		focus.setAccessible(true);
		return (View) focus.get(counts);
	}

	/** The follow count that the 关注 toggle shows. */
	private static String focusCount(View page) throws Exception {
		return ((android.widget.TextView) ((ViewGroup) focusToggle(page)).getChildAt(1)).getText().toString();
	}

	/** the detail shows the estate's own on-site staff; 关注 follows it; again, it unfollows that estate only (his own estate's follow stays). */
	@Test
	public void estateDetailFollowsTheEstate() throws Exception {
		MainActForSecond host = Pages.open(EstateDetailAct.class, EstateDetailAct.buildArgs(new DataNode(), estate("ES02")));
		View page = Pages.current(host).getView();
		assertTrue(waitForText(page, "滨江路8号"));
		assertTrue(waitForText(page, "张三(置业顾问)"));
		assertFalse(Pages.text(page).contains("李四"));
		assertEquals("1", focusCount(page));
		focusToggle(page).performClick();
		assertTrue(Pages.waitFor(() -> "2".equals(focusCount(page))));
		assertEquals(2, followedOnServer());
		focusToggle(page).performClick();
		assertEquals("是否取消关注？", Pages.lastDialogMessage());
		Pages.confirm();
		assertTrue(Pages.waitFor(() -> "1".equals(focusCount(page))));
		assertEquals(1, followedOnServer());
		assertTrue(App.sessionManager.getMobileApi().getMobileMyAttention("{\"EmpID\":\"E001\"}").getData().toJsonString().contains("ES01"));
	}

	/** an estate he follows opens as followed (with its own staff), so 关注 unfollows it. */
	@Test
	public void aFollowedEstateOpensFollowed() throws Exception {
		MainActForSecond host = Pages.open(EstateDetailAct.class, EstateDetailAct.buildArgs(new DataNode(), estate("ES01")));
		View page = Pages.current(host).getView();
		assertTrue(waitForText(page, "天河路1号"));
		assertTrue(waitForText(page, "李四(置业顾问)"));
		focusToggle(page).performClick();
		assertEquals("是否取消关注？", Pages.lastDialogMessage());
		Pages.confirm();
		assertTrue(Pages.waitFor(() -> "0".equals(focusCount(page))));
		assertEquals(0, followedOnServer());
	}

	@Test
	public void estateActivitiesOpenTheActivityPage() {
		MainActForSecond host = Pages.open(BuildingDynamicFragment.class, BuildingDynamicFragment.buildParam(new DataNode(), estate("ES01")));
		ListView list = listOf(Pages.current(host));
		assertTrue(Pages.waitForRows(list, 1));
		assertTrue(Pages.text(Pages.rows(list).get(0)).contains("周末看房团"));
		Pages.rows(list).get(0).performClick();
		Pages.settle();
		Fragment detail = Pages.current(host);
		assertTrue(detail instanceof ActivityDetailFragment);
		String url = shadowOf(WebPages.webViewOf(detail.getView())).getLastLoadedUrl();
		assertTrue(url, url.contains("ActivitiesID=A01"));
	}

	@Test
	public void browseRecordsShowWhoBrowsed() {
		MainActForSecond host = Pages.open(StaffListFragment.class, StaffListFragment.newInstance(new DataNode(), estate("ES01")));
		ListView list = listOf(Pages.current(host));
		assertTrue(Pages.waitForRows(list, 1));
		String shown = Pages.text(Pages.rows(list).get(0));
		assertTrue(shown, shown.contains("李四") && shown.contains("天河一部"));
	}

	@Test
	public void myPostedActivityIsDeletedAfterConfirming() {
		MainActForSecond host = Pages.open(MyActivityList.class, null);
		final ListView list = listOf(Pages.current(host));
		assertTrue(Pages.waitForRows(list, 1));
		Pages.rows(list).get(0).performClick();
		assertEquals("是否删除当前发布信息？", Pages.lastDialogMessage());
		Pages.confirm();
		assertTrue(Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Pages.rows(list).isEmpty();
			}
		}));
		assertEquals(0, App.sessionManager.getActivitiesInfoList(new com.cyrotor.cces.data.Helpers.QueryBuilder()).getData().getChild("Obj").getChildren("rows").size());
	}

	@Test
	public void listThatFailsToLoadOffersAReloadThatShowsTheRows() throws Exception {
		StandInSession.serverDown();
		MainActForSecond host = Pages.open(StaffListFragment.class, StaffListFragment.newInstance(new DataNode(), estate("ES01")));
		final View page = Pages.current(host).getView();
		assertTrue(Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return page.findViewById(R.id.list_layout_error).getVisibility() == View.VISIBLE;
			}
		}));
		StandInSession.startServer();
		page.findViewById(R.id.list_layout_error).findViewById(R.id.list_layout_btn).performClick();
		assertTrue(Pages.waitForRows(listOf(Pages.current(host)), 1));
		assertEquals(View.GONE, page.findViewById(R.id.list_layout_error).getVisibility());
	}
}
