package com.cyrotor.other.centahouse.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.cyrotor.cces.R;
import com.cyrotor.cces.Screens;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.WebPages;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.cces.mobile.MobilePages;
import com.cyrotor.other.Pages;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.ConditionView;
import com.cyrotor.other.centahouse.PagedListFragment;
import com.cyrotor.other.centahouse.fragment.notmix.CH_EstateInfoFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** C2 the estate list with its conditions, C3 the keyword search and its result page. */
@RunWith(RobolectricTestRunner.class)
public class EstateSearchTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	private static ListView listOf(PagedListFragment page) {
		return (ListView) page.getView().findViewById(R.id.list);
	}

	private static View rowOf(ListView list, String estateName) {
		for (View row : Pages.rows(list)) {
			if (Pages.text(row).contains(estateName)) return row;
		}
		return null;
	}

	/** The follow count that the estate's row shows (its 关注 button). */
	private static String focusCount(ListView list, String estateName) {
		return ((TextView) ((ViewGroup) rowOf(list, estateName).findViewById(R.id.inner_btn_2)).getChildAt(1)).getText().toString();
	}

	private static int followedOnServer() {
		return App.sessionManager.getMobileApi().getMobileMyAttention("{\"EmpID\":\"E001\"}").getData().getChild("Obj").getChildren("rows").size();
	}

	@Test
	public void estateListFollowsAnEstateAndOpensItsDetail() {
		MainActForSecond host = Pages.open(EstateSearchFragment.class, EstateSearchFragment.buildSearchArgs(new BaseFragment(), 0, ""));
		final ListView list = listOf((PagedListFragment) Pages.current(host));
		assertTrue(Pages.waitForRows(list, 2));
		View row = rowOf(list, "海景名苑");
		assertEquals(1, followedOnServer());

		row.findViewById(R.id.inner_btn_2).performClick();
		assertTrue(Pages.waitFor(() -> "2".equals(focusCount(list, "海景名苑"))));
		assertEquals(2, followedOnServer());

		rowOf(list, "海景名苑").performClick();
		Pages.settle();
		assertTrue(Pages.current(host) instanceof CH_EstateInfoFragment);
	}

	/** C2 from the main screen's 转介宝典 tab, its 更多楼盘: a row's address opens the nearby map of that estate, whose navigation leads to it, also when the user left and came back before the first fix. */
	@Test
	public void anEstatesAddressOpensItsNearbyMap() {
		final ListView list = moreEstates();
		rowOf(list, "海景名苑").findViewById(R.id.layout_address).performClick();
		Pages.settle();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof NearbyMapFragment);
		assertTrue(Screens.texts(MobilePages.current().getView()).startsWith("地图|导航|"));
		MobilePages.leaveAndReturn(); // before the first fix

		AMapLocation fix = new AMapLocation("lbs");
		fix.setLatitude(23.05);
		fix.setLongitude(113.25);
		LocationManagerProxy.setLastKnownLocation(fix);
		Pages.settle();
		MobilePages.current().getView().findViewById(R.id.titlebar_righttext).performClick();
		LocationManagerProxy.setLastKnownLocation(null);
		assertEquals("http://m.amap.com/?from=23.05,113.25(from)&to=23.10,113.30(to)", shadowOf(MobilePages.activity()).getNextStartedActivity().getData().toString());
	}

	/** C2: an estate's page (a row of 更多楼盘) links 户型 with the estate's consultation number (Ask_Tel); 户型's 咨询 asks, then dials it. */
	@Test
	public void roomTypesConsultTheEstatesNumber() throws Exception {
		final ListView list = moreEstates();
		rowOf(list, "海景名苑").performClick();
		Pages.settle();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof CH_EstateInfoFragment);
		WebPages.tap("skipurl://Type/RoomType/RoomType_ID/R03/Ask_Tel/02088886602");
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof RoomTypeFragment);
		MobilePages.view(R.id.btn_call).performClick();
		MobilePages.settle();
		assertTrue(MobilePages.dialog(), MobilePages.dialog().contains("是否咨询？"));
		Screens.pressPositive(ShadowDialog.getLatestDialog());
		Pages.settle();
		assertEquals("tel:02088886602", shadowOf(MobilePages.activity()).getNextStartedActivity().getData().toString());
	}

	/** The main screen's 转介宝典 tab, its 更多楼盘, once its rows are listed. */
	private static ListView moreEstates() {
		MobilePages.main();
		MobilePages.tab("转介宝典");
		MobilePages.click("更多楼盘");
		ListView list = listOf((PagedListFragment) MobilePages.current());
		assertTrue(Pages.waitForRows(list, 2));
		return list;
	}

	/** C2 from the main screen's 转介宝典 tab: the 学区房 and 地铁房 presets list only the estates with that feature. */
	@Test
	public void featurePresetsListOnlyTheirEstates() {
		for (String[] preset : new String[][] { { "学区房", "海景名苑", "阳光花园" }, { "地铁房", "阳光花园", "海景名苑" } }) {
			MobilePages.main();
			MobilePages.tab("转介宝典");
			MobilePages.click(preset[0]);
			final ListView list = listOf((PagedListFragment) MobilePages.current());
			assertTrue(preset[0], Pages.waitFor(() -> rowOf(list, preset[1]) != null));
			assertNull(preset[0], rowOf(list, preset[2]));
		}
	}

	/** C2 from 更多楼盘: once the rows are laid out (a follow redraws them), the thumbnails shown are loaded at the rows' picture size. */
	@Test
	public void thumbnailsAreLoadedAtTheRowsPictureSize() {
		final ListView list = moreEstates();
		Pages.settle();
		rowOf(list, "海景名苑").findViewById(R.id.inner_btn_2).performClick();
		assertTrue(Pages.waitFor(() -> "2".equals(focusCount(list, "海景名苑"))));
		assertTrue(Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				int loaded = 0;
				for (int i = 0; i < list.getChildCount(); i++) {
					ImageView header = (ImageView) list.getChildAt(i).findViewById(R.id.inner_header);
					if (header == null) continue;
					if (!(header.getDrawable() instanceof BitmapDrawable)) return false;
					Bitmap shown = ((BitmapDrawable) header.getDrawable()).getBitmap();
					if (shown.getWidth() > header.getWidth() || shown.getHeight() > header.getHeight()) return false;
					loaded++;
				}
				return loaded > 0;
			}
		}));
	}

	@Test
	public void keywordSearchOpensResultsWhoseTitleBarClearsAndSearchesAgain() {
		MainActForSecond host = Pages.open(SearchFragment.class, SearchFragment.newArguments(new BaseFragment(), 1, ""));
		View page = Pages.current(host).getView();
		EditText input = (EditText) page.findViewById(R.id.et_search);
		input.setText("阳光");
		final ListView suggestions = (ListView) page.findViewById(R.id.list);
		assertTrue(Pages.waitForRows(suggestions, 1));
		assertTrue(Pages.text(suggestions).contains("阳光花园"));
		assertFalse(Pages.text(suggestions), Pages.text(suggestions).contains("海景名苑"));

		page.findViewById(R.id.btn_cancel).performClick();
		Pages.settle();
		HouseSearchResultFragment results = Pages.current(host);
		View titleBar = results.getView();
		assertEquals("阳光", ((TextView) titleBar.findViewById(R.id.titlebar_title)).getText().toString());
		assertTrue(Pages.waitForRows(listOf(results), 1));

		// the title bar's clear button empties the keyword; its centre opens the search page again
		titleBar.findViewById(R.id.titlebar_clear).performClick();
		assertEquals("", ((TextView) titleBar.findViewById(R.id.titlebar_title)).getText().toString());
		assertEquals(View.INVISIBLE, titleBar.findViewById(R.id.titlebar_clear).getVisibility());
		titleBar.findViewById(R.id.titlebar_layout_center).performClick();
		Pages.settle();
		assertTrue(Pages.current(host) instanceof SearchFragment);
		// with no keyword the search page lists the history, where the keyword was kept
		final ListView history = (ListView) Pages.current(host).getView().findViewById(R.id.list);
		assertTrue(Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Pages.text(history).contains("阳光");
			}
		}));
	}

	/** The condition bar of the estate list opened from the handbook home's 更多楼盘 (built from the list reply's SearchItem). */
	private static ConditionView estateListConditions(MainActForSecond host) {
		Screens.click(Pages.current(host).getView(), "更多楼盘", () -> "");
		final ListView list = listOf((PagedListFragment) Pages.current(host));
		assertTrue(Pages.waitForRows(list, 2));
		return first(Pages.current(host).getView(), ConditionView.class);
	}

	/** C2: the 特色 picked under the bar's 更多 narrows the list to the estates with that feature. */
	@Test
	public void morePanelSearchesWithTheTagPicked() {
		MainActForSecond host = Pages.open(HomeFragment.class, null);
		ConditionView conditions = estateListConditions(host);
		View panel = Pages.current(host).getView(); // the page's pull-down menu
		conditions.getChildAt(conditions.getChildCount() - 1).performClick(); // 更多
		Pages.settle();
		findText(panel, "地铁房").performClick();
		panel.findViewById(R.id.btn_search).performClick();
		final ListView list = listOf((PagedListFragment) Pages.current(host));
		assertTrue(Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rowOf(list, "海景名苑") == null && rowOf(list, "阳光花园") != null;
			}
		}));
		assertTrue(conditions.getBaseQueryWhere().toJson().contains("EstFeature"));

		// 地铁房 unpicked but the panel closed unsearched: opened again it shows 地铁房, and 搜索 keeps it
		View more = conditions.getChildAt(conditions.getChildCount() - 1);
		more.performClick();
		Pages.settle();
		findText(panel, "地铁房").performClick();
		more.performClick();
		Pages.settle();
		more.performClick();
		Pages.settle();
		assertTrue(findText(panel, "地铁房").isSelected());
		panel.findViewById(R.id.btn_search).performClick();
		assertTrue(conditions.getBaseQueryWhere().toJson().contains("EstFeature"));
	}

	/** C2: the bar's 面积 range is checked, shown on the bar and cleared by a long press. */
	@Test
	public void customRangeIsCheckedShownAndClearedByALongPress() {
		MainActForSecond host = Pages.open(HomeFragment.class, null);
		ConditionView conditions = estateListConditions(host);
		View panel = Pages.current(host).getView(); // the page's pull-down menu
		View tab = null;
		for (int i = 0; i < conditions.getChildCount(); i++) {
			View c = conditions.getChildAt(i);
			if (c instanceof ViewGroup && ((ViewGroup) c).getChildCount() > 0 && ((ViewGroup) c).getChildAt(0) instanceof TextView
					&& "面积".contentEquals(((TextView) ((ViewGroup) c).getChildAt(0)).getHint())) tab = c;
		}
		assertNotNull(Screens.texts(conditions), tab);
		TextView label = (TextView) ((ViewGroup) tab).getChildAt(0);

		String[][] cases = { { "120", "80", null }, { "", "100", "100㎡以下" }, { "80", "", "80㎡以上" }, { "80", "120", "80-120㎡" } };
		for (String[] c : cases) {
			tab.performClick();
			Pages.settle();
			((EditText) panel.findViewById(R.id.inner_edit_1)).setText(c[0]);
			((EditText) panel.findViewById(R.id.inner_edit_2)).setText(c[1]);
			panel.findViewById(R.id.btn_ok).performClick();
			Pages.settle();
			if (c[2] == null) {
				assertEquals("最大的面积必须大于等于最小的面积", Pages.lastToast());
				conditions.hideDraneRen();
				Pages.settle();
			} else {
				assertEquals(c[2], label.getText().toString());
			}
		}
		assertTrue(conditions.getBaseQueryWhere().toJson().contains("80-120"));

		tab.performLongClick();
		assertEquals("条件【面积】已被清空！", Pages.lastToast());
		assertEquals("", label.getText().toString());
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T first(View v, Class<T> type) {
		if (type.isInstance(v)) return (T) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = first(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	private static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
