package com.cyrotor.bagency.fragment.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.cyrotor.bagency.Api;
import com.cyrotor.bagency.Shell;
import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.api.SearchFieldHelper;
import com.cyrotor.bagency.fragment.transfer.TransferCustomerFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.views.MyViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The 找盘 tab: J3 estate home, J4 estate search, J5 search by name, J7 details, J8 photos, J9 room types, J11 refer, J12 report. */
@RunWith(RobolectricTestRunner.class)
public class EstateTest {
	@Before
	public void setUp() throws Exception {
		Shell.start();
		assertTrue(Shell.tab(1) instanceof EstateHomeFragment);
		Shell.waitForText("最新喜报");
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	private static List<EditText> boxes() {
		List<EditText> out = new ArrayList<EditText>();
		collect(Shell.current().getView(), out);
		return out;
	}

	private static void collect(View v, List<EditText> out) {
		if (v instanceof EditText && v.isShown()) out.add((EditText) v);
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
		}
	}

	/** Opens 全部楼盘 and waits for its rows. */
	private static void openEstateList() {
		Shell.click("全部楼盘");
		assertTrue(Shell.current() instanceof EstateSearchFragment);
		Shell.waitForText("海景名苑");
	}

	/** Opens 阳光花园's details from the estate list. */
	private static void openSunGarden() {
		openEstateList();
		Shell.clickUp(Shell.row("阳光花园"));
		assertTrue(Shell.current() instanceof EstateInfoFragment);
		Shell.waitForText("天河路1号");
	}

	/** J3: the home shows the function buttons, the news rows with their unread counts and the search box. */
	@Test
	public void homeShowsButtonsAndNews() {
		String shown = Shell.screen();
		assertTrue(shown, shown.contains("全部楼盘"));
		assertTrue(shown, shown.contains("最新喜报|2026-12-09|阳光花园成交喜报|2|"));
		assertTrue(shown, shown.contains("资讯|2026-12-11|广州楼市周报|1|"));
		assertTrue(shown, shown.contains("请输入楼盘名称"));
	}

	/** J4, J15: 全部楼盘 lists the estates with price and address; 关注 on a row follows it: 我的 counts two follows, and 我的关注 shows the new one with the estate's price and address. */
	@Test
	public void estateListFollowsAnEstate() {
		openEstateList();
		String shown = Shell.screen();
		assertTrue(shown, shown.contains("阳光花园"));
		assertTrue(shown, shown.contains("滨江路8号"));
		Shell.row("阳光花园").findViewById(R.id.inner_btn_2).performClick();
		assertTrue(Shell.waitFor(() -> focused().contains("ES01")));
		Shell.tab(3);
		assertTrue(Shell.screen(), Shell.waitFor(() -> Shell.screen().contains("我的关注|2|")));
		Shell.click("我的关注");
		shown = Shell.waitForText("阳光花园");
		assertTrue(shown, shown.contains("阳光花园|35000|元/㎡|天河路1号|") && shown.contains("海景名苑|42000|元/㎡|滨江路8号|"));
	}

	/** The estates lisi follows, read from the stand-in. */
	static String focused() {
		Result r = App.bagencyManager.getMyFocus(Api.task(), SearchFieldHelper.fieldsParams(new ArrayList<DataNode>()), 1, "0");
		StringBuilder ids = new StringBuilder();
		for (DataNode n : r.getContentList()) ids.append(n.getRawValue("EstateID")).append(',');
		return ids.toString();
	}

	/** J5: the home search box finds estates by name as one types; a searched name is kept in the history. */
	@Test
	public void searchByNameKeepsHistory() {
		Shell.click(Shell.current().getView().findViewById(R.id.btn_search), "请输入楼盘名称");
		assertTrue(Shell.current() instanceof EstateSearchFragment2);
		EditText input = boxes().get(0);
		input.setText("海景");
		String shown = Shell.waitForText("海景名苑");
		assertFalse(shown, shown.contains("阳光花园"));
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Shell.settle();
		assertTrue(Shell.current() instanceof EstateSearchResultFragment);
		assertTrue(Shell.waitForText("海景名苑").contains("海景名苑"));
		Shell.current().back();
		Shell.settle();
		Shell.click(Shell.current().getView().findViewById(R.id.btn_search), "请输入楼盘名称");
		assertTrue(Shell.waitForText("海景").contains("海景"));
	}

	/** J5: the search history ends with its clear row, which empties it. */
	@Test
	public void clearRowEmptiesTheHistory() {
		Shell.click(Shell.current().getView().findViewById(R.id.btn_search), "请输入楼盘名称");
		boxes().get(0).setText("海景");
		boxes().get(0).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Shell.settle();
		Shell.current().back();
		Shell.settle();
		Shell.click(Shell.current().getView().findViewById(R.id.btn_search), "请输入楼盘名称");
		String shown = Shell.waitForText("清除搜索历史");
		assertTrue(shown, shown.contains("海景|清除搜索历史|"));
		com.cyrotor.cces.Screens.pickRow(Shell.first(Shell.current().getView(), android.widget.ListView.class), "清除搜索历史");
		assertTrue(Shell.screen(), Shell.waitFor(() -> !Shell.screen().contains("海景|")));
	}

	/** J7: a row opens the estate's details; 关注 there follows it on the server and counts one more. */
	@Test
	public void detailsShowTheEstateAndFollowIt() {
		openSunGarden();
		String shown = Shell.screen();
		assertTrue(shown, shown.contains("35000"));
		assertTrue(shown, shown.contains("地铁口"));
		View follow = Shell.current().getView().findViewById(R.id.layout_other_btns).findViewById(R.id.inner_btn_2);
		Shell.clickUp(follow);
		assertTrue(Shell.waitFor(() -> focused().contains("ES01")));
		final android.widget.TextView count = (android.widget.TextView) ((android.view.ViewGroup) follow).getChildAt(1);
		assertTrue(count.getText().toString(), Shell.waitFor(() -> "2".equals(count.getText().toString())));
	}

	/** J8: a tap on the details' picture banner opens the photo page at that photo, titled by its type; its tabs are the estate's photo types. */
	@Test
	public void photosOfTheEstate() {
		openSunGarden();
		MyViewPager banner = (MyViewPager) Shell.current().getView().findViewById(R.id.layout_header).findViewById(R.id.viewpager);
		assertEquals(View.VISIBLE, banner.getVisibility());
		Shell.clickUp(banner.getChildAt(0));
		assertTrue(Shell.current() instanceof EstatePhotoFragment);
		String shown = Shell.waitForText("南向效果");
		assertTrue(shown, shown.contains("效果图 　1/2|") && shown.contains("实景图") && !shown.contains("样板间"));
	}

	/** J7, J9: 海景名苑's details show its own room type, consultant, activities and good news; a tap on the room type opens its page. */
	@Test
	public void roomTypesOfTheEstate() {
		openEstateList();
		Shell.clickUp(Shell.row("海景名苑"));
		String shown = Shell.waitForText("滨江路8号");
		assertTrue(shown, shown.contains("四房两厅江景|128㎡　540万|") && !shown.contains("98㎡"));
		assertTrue(shown, shown.contains("张三|13800000001|") && shown.contains("江景品鉴会|") && shown.contains("海景名苑认购喜报|"));
		assertFalse(shown, shown.contains("周末看房团"));
		android.widget.AdapterView<?> types = (android.widget.AdapterView<?>) Shell.current().getView().findViewById(R.id.horizontallistview);
		types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
		Shell.settle();
		assertTrue(Shell.current() instanceof RoomTypeFragment);
		shown = Shell.waitForText("128㎡");
		assertTrue(shown, shown.contains("540万") && !shown.contains("98㎡"));
	}

	/** J11: 转介 on the details opens the referral form for that estate; 确定 asks for the customer's name first; the phone field's picture picks one of his customers, whose referral is kept (its number shown with the middle hidden, as 转介记录 shows it), and the receiver picked is texted the reply's message; back on the details, 转介 counts it (浏览 counts the estate's views). */
	@Test
	public void refersACustomerToTheEstate() {
		openSunGarden();
		assertEquals("2", count(R.id.inner_btn));
		assertEquals("3", count(R.id.inner_btn_3));
		Shell.clickUp(Shell.current().getView().findViewById(R.id.layout_other_btns).findViewById(R.id.inner_btn));
		assertTrue(Shell.current() instanceof TransferCustomerFragment);
		Shell.waitFor(() -> boxes().size() >= 2);
		assertTrue(Shell.screen(), Shell.screen().contains("推荐楼盘|阳光花园"));
		int before = referrals();
		Shell.click("确定");
		assertEquals("[客户姓名]为必填项，请填写！", Shell.toast());
		Shell.clickUp(Shell.first((View) boxes().get(1).getParent(), android.widget.ImageView.class));
		assertTrue(Shell.current() instanceof com.cyrotor.bagency.fragment.customer.CustomerSelectFragment);
		Shell.waitForText("钱女士");
		Shell.clickUp(Shell.row("钱女士"));
		assertTrue(Shell.current() instanceof TransferCustomerFragment);
		assertEquals("钱女士", boxes().get(0).getText().toString());
		assertEquals("13900000012", boxes().get(1).getText().toString());
		Shell.click("请选择");
		assertTrue(Shell.window(), Shell.waitFor(() -> Shell.window().contains("李四")));
		assertTrue(com.cyrotor.cces.Screens.pickRow(Shell.first(Shell.activity().getWindow().getDecorView(), android.widget.ListView.class), "李四"));
		Shell.click("确定");
		assertTrue(Shell.waitFor(() -> referrals() == before + 1));
		assertTrue(referralList().stream().anyMatch(r -> "钱女士".equals(r.getRawValue("CustName")) && "139****0012".equals(r.getRawValue("ContactNumberText"))));
		assertTrue(Shell.waitFor(() -> org.robolectric.Shadows.shadowOf(Shell.activity()).peekNextStartedActivity() != null));
		android.content.Intent sms = org.robolectric.Shadows.shadowOf(Shell.activity()).getNextStartedActivity();
		assertTrue(String.valueOf(sms), String.valueOf(sms.getData()).contains("13800000002"));
		assertEquals("您有一位新的转介客户，请登录查看并及时跟进。", sms.getStringExtra("sms_body"));
		assertTrue(Shell.waitFor(() -> Shell.current() instanceof EstateInfoFragment && "3".equals(count(R.id.inner_btn))));
	}

	/** The count that a button of the estate's details (转介, 关注, 浏览) shows. */
	private static String count(int button) {
		View shown = Shell.current().getView().findViewById(R.id.layout_other_btns).findViewById(button);
		return ((android.widget.TextView) ((android.view.ViewGroup) shown).getChildAt(1)).getText().toString();
	}

	/** J11: the referral form of another estate names that estate. */
	@Test
	public void theReferralFormIsForTheEstateItIsOpenedFrom() {
		openEstateList();
		Shell.clickUp(Shell.row("海景名苑"));
		Shell.waitForText("滨江路8号");
		Shell.clickUp(Shell.current().getView().findViewById(R.id.layout_other_btns).findViewById(R.id.inner_btn));
		assertTrue(Shell.current() instanceof TransferCustomerFragment);
		String shown = Shell.waitForText("推荐楼盘");
		assertTrue(shown, shown.contains("推荐楼盘|海景名苑") && !shown.contains("阳光花园"));
	}

	/** J11: 推荐楼盘 on the referral form opens its picker of the estates; the one picked fills the row. */
	@Test
	public void referralFormOpensTheEstatePicker() {
		openSunGarden();
		Shell.clickUp(Shell.current().getView().findViewById(R.id.layout_other_btns).findViewById(R.id.inner_btn));
		assertTrue(Shell.current() instanceof TransferCustomerFragment);
		Shell.waitFor(() -> Shell.screen().contains("推荐楼盘"));
		Shell.click("推荐楼盘");
		assertTrue(Shell.window(), Shell.waitFor(() -> Shell.window().contains("请选择推荐楼盘|") && Shell.window().contains("海景名苑")));
		assertTrue(com.cyrotor.cces.Screens.pickRow(listShowing(Shell.activity().getWindow().getDecorView(), "海景名苑"), "海景名苑"));
		assertTrue(Shell.screen(), Shell.waitFor(() -> Shell.screen().contains("推荐楼盘|海景名苑")));
		assertTrue(Shell.current() instanceof TransferCustomerFragment);
	}

	/** The list under v whose rows show text, or null. */
	private static android.widget.AdapterView<?> listShowing(View v, String text) {
		if (v instanceof android.widget.AdapterView && com.cyrotor.cces.Screens.texts(v).contains(text)) return (android.widget.AdapterView<?>) v;
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			android.widget.AdapterView<?> found = listShowing(((android.view.ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	static int referrals() {
		return referralList().size();
	}

	private static java.util.List<DataNode> referralList() {
		DataNode who = new DataNode();
		who.putValue("EmpID", App.empID);
		return App.bagencyManager.getReferralInfo(Api.task(), SearchFieldHelper.pageParams(1),
				SearchFieldHelper.fieldsParams(new ArrayList<DataNode>()), who).getContentList();
	}

	/** J12: 举报 on the details opens the report form; 保存 sends it, and 我的举报 lists it with its time and state. */
	@Test
	public void reportsTheEstate() {
		openSunGarden();
		Shell.clickUp(Shell.current().getView().findViewById(R.id.btn_report));
		assertTrue(Shell.current() instanceof ReportEditFragment);
		Shell.waitFor(() -> boxes().size() >= 1);
		boxes().get(0).setText("图片与实景不符");
		Shell.click("保存");
		assertTrue(Shell.waitFor(() -> !(Shell.current() instanceof ReportEditFragment)));
		Shell.tab(3);
		Shell.waitForText("我的举报");
		Shell.click("我的举报");
		String shown = Shell.waitForText("图片与实景不符");
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		assertTrue(shown, shown.contains("图片与实景不符|待处理|" + today));
	}

	/** J4 CarSelectorView: tapping a department car moves the marker there and reloads the list with its search. */
	@Test
	public void carSelectorSwitchesTheSearch() {
		openEstateList();
		com.cyrotor.bagency.views.CarSelectorView cars = Shell.first(Shell.current().getView(), com.cyrotor.bagency.views.CarSelectorView.class);
		assertNotNull(cars);
		assertEquals(View.VISIBLE, cars.getVisibility());
		Shell.click(cars, "海珠");
		assertTrue(Shell.waitFor(() -> !Shell.screen().contains("天河路1号")));
		assertTrue(Shell.screen(), Shell.screen().contains("滨江路8号"));
		assertEquals("海珠", cars.getSelectItem().getRawValue("Title"));
		// the marker's animations run to their end, so a further tap is taken
		Shell.settle();
		Shell.click(cars, "全部");
		assertTrue(Shell.waitFor(() -> Shell.screen().contains("天河路1号")));
	}

	/** J4: the list's condition bar (its reply's menus): 更多 opens the list's own search fields, whose name narrows it; 区域 narrows it further, here to none. */
	@Test
	public void conditionBarFiltersTheList() {
		openEstateList();
		Shell.click("更多");
		assertTrue(Shell.window(), Shell.waitFor(() -> Shell.window().contains("楼盘名称") && Shell.window().contains("楼盘特色")));
		View form = Shell.activity().findViewById(R.id.draneren_btn_ok).getRootView();
		Shell.first(form, EditText.class).setText("阳光");
		Shell.clickUp(form.findViewById(R.id.draneren_btn_ok));
		assertTrue(Shell.screen(), Shell.waitFor(() -> !Shell.screen().contains("滨江路8号")));
		assertTrue(Shell.screen(), Shell.screen().contains("天河路1号"));
		Shell.click("区域");
		assertTrue(Shell.window(), com.cyrotor.cces.Screens.pickRow(listShowing(Shell.activity().getWindow().getDecorView(), "不限"), "海珠"));
		assertTrue(Shell.screen(), Shell.waitFor(() -> !Shell.screen().contains("天河路1号")));
	}

	/** J4: the bar labels a range condition (dt iTi) with only a lower bound 以上 and with only an upper bound 以下. */
	@Test
	public void conditionBarLabelsAnOpenRangeByItsBound() {
		DataNode range = new DataNode();
		range.putValue("dt", "iTi");
		range.putValue("un", "万");
		range.putValue("v1", "100");
		assertEquals("100万以上", com.cyrotor.bagency.condition.ConditionMenuView.formatValue(range));
		range.putValue("v1", "");
		range.putValue("v2", "300");
		assertEquals("300万以下", com.cyrotor.bagency.condition.ConditionMenuView.formatValue(range));
	}

	/** J6: the map page draws as markers the estates around the map's centre, and none around a centre far from them; its 更多 opens its search fields. */
	@Test
	public void mapSearchShowsTheEstatesAroundTheCentre() {
		openEstateList();
		Shell.clickUp(Shell.current().getView().findViewById(R.id.titlebar_other));
		assertTrue(Shell.current() instanceof MapSearchFragment);
		MapSearchFragment map = (MapSearchFragment) Shell.current();
		map.onCameraChangeFinish(com.amap.api.maps2d.model.CameraPosition.fromLatLngZoom(new com.amap.api.maps2d.model.LatLng(23.10, 113.30), 13));
		assertTrue(markers(), Shell.waitFor(() -> markers().contains("海景名苑") && markers().contains("阳光花园")));
		map.onCameraChangeFinish(com.amap.api.maps2d.model.CameraPosition.fromLatLngZoom(new com.amap.api.maps2d.model.LatLng(39.90, 116.40), 13));
		assertTrue(markers(), Shell.waitFor(() -> !markers().contains("海景名苑") && !markers().contains("阳光花园")));
		Shell.click("更多");
		assertTrue(Shell.window(), Shell.waitFor(() -> Shell.window().contains("楼盘名称") && Shell.window().contains("楼盘特色")));
	}

	/** The texts of the markers on the map page now shown. */
	private static String markers() {
		StringBuilder out = new StringBuilder();
		for (com.amap.api.maps2d.model.Marker m : Shell.first(Shell.current().getView(), com.amap.api.maps2d.MapView.class).getMap().getMapScreenMarkers()) {
			if (m.getObject() instanceof View) Shell.collect((View) m.getObject(), out);
		}
		return out.toString();
	}

	/** J10: the location row opens the estate's map; 导航 waits for a fix, then opens the route from here to the estate. */
	@Test
	public void locationMapNavigatesToTheEstate() {
		openSunGarden();
		Shell.clickUp(Shell.current().getView().findViewById(R.id.layout_location).findViewById(R.id.inner_layout_title));
		assertTrue(Shell.current() instanceof PoiMapFragment);
		PoiMapFragment map = (PoiMapFragment) Shell.current();
		Shell.click("导航");
		assertEquals("正在定位中，请稍等...", Shell.toast());
		com.amap.api.location.AMapLocation here = new com.amap.api.location.AMapLocation("lbs");
		here.setLatitude(23.12);
		here.setLongitude(113.26);
		map.onLocationChanged(here);
		String expected = "http://m.amap.com/?from=23.12,113.26(from)&to=23.13,113.32(to)";
		android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		org.robolectric.Shadows.shadowOf(Shell.activity().getPackageManager())
				.addResolveInfoForIntent(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(expected)), browser);
		Shell.click("导航");
		android.content.Intent route = org.robolectric.Shadows.shadowOf(Shell.activity()).getNextStartedActivity();
		assertNotNull(route);
		assertEquals(expected, String.valueOf(route.getData()));
	}
}
