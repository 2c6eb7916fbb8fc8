package com.cyrotor.cces.mobile.notmix;

import static com.cyrotor.cces.WebPages.callBridge;
import static com.cyrotor.cces.WebPages.follow;
import static com.cyrotor.cces.WebPages.loaded;
import static com.cyrotor.cces.WebPages.runScript;
import static com.cyrotor.cces.WebPages.served;
import static com.cyrotor.cces.WebPages.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.support.v4.app.Fragment;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.Screens;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.WebPages;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.MobilePages;
import com.cyrotor.cces.mobile.adjust.DealReportFragment;
import com.cyrotor.cces.mobile.adjust.PageHost;
import com.cyrotor.cces.mobile.common.ReportAct;
import com.cyrotor.cces.mobile.referral.CustomerDetailFragment;
import com.cyrotor.cces.mobile.referral.ReferralFormFragment;
import com.cyrotor.cces.mobile.rongim.RongIMConversationListAct;
import com.cyrotor.other.attention.WebViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J13-J15: the app's web pages that take their arguments from the opener (backup "_Data"), and their link schemes. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
	private static final String WEB = "http://apphub.example/gzweb/";
	private MainActForSecond second;

	@Before
	public void logIn() throws Exception {
		// zhangsan's role gives the page addresses (roleItem HomeUrlPrefix, MarketingUrl, MyRedPacketUrl)
		StandInSession.logInAsAgent();
	}

	@After
	public void stop() {
		WebPages.current = null;
		StandInSession.stopServer();
	}

	/**
	 * Taps the shown page's activemsg:// links of the hot activities HA01 and HA02: each opens the activity screen on its
	 * page, for the employee, served with that activity; 返回 comes back.
	 */
	public static void tapActivities() throws Exception {
		for (String[] activity : new String[][] { { "HA01", "周末看房团 阳光花园" }, { "HA02", "江景品鉴会 海景名苑" } }) {
			tap("activemsg://" + WEB + "HotActivityDetail.aspx?HotActivity=" + activity[0]);
			assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof WebViewFragment);
			assertTrue(loaded(), loaded().startsWith(WEB + "HotActivityDetail.aspx?HotActivity=" + activity[0] + "&empid=" + App.empID
					+ "&empname=" + Uri.encode(App.empName) + "&"));
			assertTrue(served(), served().contains(activity[1]));
			MobilePages.click("返回");
		}
	}

	/**
	 * Taps the shown page's commonurl:// links of the intros I01 and I05: the page hands each, with its GetPrefix, to the
	 * app, which opens the screen on the intro's page; 返回 comes back.
	 */
	public static void tapIntros(Class<?> screen) throws Exception {
		for (String[] intro : new String[][] { { "I01", "南北通透三房 三房 均价35000" }, { "I05", "一线江景四房 四房 均价42000" } }) {
			tap("commonurl://" + WEB + "intro.aspx?IntroID=" + intro[0]);
			runScript();
			assertTrue(String.valueOf(MobilePages.current()), screen.isInstance(MobilePages.current()));
			assertEquals(WEB + "intro.aspx?IntroID=" + intro[0], loaded());
			assertTrue(served(), served().contains(intro[1]));
			MobilePages.click("返回");
		}
	}

	static Intent nextStarted() {
		return shadowOf((Application) App.getContext()).getNextStartedActivity();
	}

	/** Starts MainActForSecond as MainActForSecond.startWithRecord does (the conversation list's notice rows); returns its page. */
	private Fragment startSecond(String type, DataNode node) {
		Intent intent = new Intent(App.getContext(), MainActForSecond.class);
		intent.putExtra("param_type", type);
		intent.putExtra("param_dataRecord", node);
		second = Robolectric.buildActivity(MainActForSecond.class, intent).setup().get();
		MobilePages.settle();
		return second.getSupportFragmentManager().findFragmentById(R.id.__content);
	}

	static String text(View v) {
		StringBuilder out = new StringBuilder();
		if (v == null || v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(text(((ViewGroup) v).getChildAt(i)));
		}
		return out.toString();
	}

	/** From 我的 → 消息, taps the notice row showing title; the notice page that it opens is WebPages.current. */
	private void notices(String title) {
		MobilePages.main();
		MobilePages.tab("我的");
		nextStarted();
		MobilePages.view(R.id.inner_btn_msg).performClick();
		Activity list = Robolectric.buildActivity(RongIMConversationListAct.class, nextStarted()).setup().get();
		assertTrue(MobilePages.waitFor(() -> rowOf(list, title) != null));
		rowOf(list, title).performClick();
		second = Robolectric.buildActivity(MainActForSecond.class, nextStarted()).setup().get();
		MobilePages.settle();
		WebPages.current = second.getSupportFragmentManager().findFragmentById(R.id.__content);
	}

	private static View rowOf(Activity list, String title) {
		AdapterView<?> rows = MobilePages.firstList(list.getWindow().getDecorView());
		for (int i = 0; rows != null && rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, (ViewGroup) rows);
			if (text(row).contains(title)) return row;
		}
		return null;
	}

	/** A notice page's introinfomessage:// links of the intros I01 and I05 each open that intro's form. */
	private void tapIntroNotices() throws Exception {
		for (String[] intro : new String[][] { { "I01", "南向三房" }, { "I05", "江景四房" } }) {
			tap("introinfomessage://IntroID/" + intro[0] + "/OperType/1");
			Fragment form = second.getSupportFragmentManager().findFragmentById(R.id.__content);
			assertTrue(String.valueOf(form), form instanceof ReferralFormFragment);
			assertTrue(text(form.getView()), MobilePages.waitFor(() -> text(form.getView()).contains(intro[1])));
			assertTrue(text(form.getView()), text(form.getView()).contains("转介信息|"));
			Screens.click(form.getView(), "返回", () -> "");
			MobilePages.settle();
		}
	}

	/** 我的 → 消息 → 楼盘简介通知: its page links the intros (introinfomessage://), each opening its form. */
	@Test
	public void introNoticesOpenTheIntrosTheyLink() throws Exception {
		notices("楼盘简介通知");
		assertTrue(String.valueOf(WebPages.current), WebPages.current instanceof News_SystemMessageListFragment);
		tapIntroNotices();
	}

	/** 我的 → 消息 → 佣金通知: its page links the intros too, each opening its form. */
	@Test
	public void commissionNoticesOpenTheIntrosTheyLink() throws Exception {
		notices("佣金通知");
		assertTrue(String.valueOf(WebPages.current), WebPages.current instanceof News_CommissionInfosMessageListFragment);
		tapIntroNotices();
	}

	/** J14: the commission notices page (MesFlag 051) loads the employee's list; a notice link opens its detail (ReportAct, _CurType 2) with the link's values. */
	@Test
	public void commissionNoticesLoadAndOpenTheDetailWithTheLinksValues() throws Exception {
		WebPages.current = startSecond("message_list_for_commission_infos", new DataNode());
		assertTrue(WebPages.current instanceof News_CommissionInfosMessageListFragment);
		assertEquals(WEB + "MoAppNeededCommissioninfos.aspx?EmpID=E001", loaded());
		assertTrue(text(WebPages.current.getView()).contains("刷新"));

		nextStarted();
		tap("neededcommissionmessage://CommissionID/CM01/Type/2");
		Intent detail = nextStarted();
		assertNotNull(detail);
		assertEquals(ReportAct.class.getName(), detail.getComponent().getClassName());
		ReportAct act = Robolectric.buildActivity(ReportAct.class, detail).setup().get();
		MobilePages.settle();
		WebPages.current = act.getSupportFragmentManager().findFragmentById(R.id.__content);
		String url = loaded();
		assertTrue(url, url.startsWith(WEB + "CommissionManage/NeededCommissionDetail.aspx?") && url.contains("&CommissionID=CM01") && url.contains("&Type=2"));
		assertTrue(text(WebPages.current.getView()), text(WebPages.current.getView()).contains("筛选"));
	}

	/** J14: the estate-intro notices page (MesFlag 050) loads its list; the page's "commonurl" call opens the named page. */
	@Test
	public void systemNoticesLoadAndTheirCommonUrlOpensThatPage() throws Exception {
		WebPages.current = startSecond("message_list_for_system", new DataNode());
		assertTrue(WebPages.current instanceof News_SystemMessageListFragment);
		assertEquals(WEB + "MoAPPEstateIntroinfos.aspx?EmpID=E001", loaded());

		callBridge("mo", "getString", "commonurl", WEB + "intro.aspx?ID=7", WEB);
		WebPages.current = second.getSupportFragmentManager().findFragmentById(R.id.__content);
		assertEquals(WEB + "intro.aspx?ID=7", loaded());
	}

	/** J14: 我的 → 消息 → 楼盘简介通知 opens the estate-intro notices page; its customer link (customerinfo://) opens that customer's detail. */
	@Test
	public void estateIntroNoticeLinkOpensTheCustomersDetail() throws Exception {
		notices("楼盘简介通知");
		assertTrue(String.valueOf(WebPages.current), WebPages.current instanceof News_SystemMessageListFragment);
		tap("customerinfo://CustomerID/C01");
		assertTrue(MobilePages.waitFor(() -> Screens.page(second) instanceof CustomerDetailFragment
				&& text(Screens.page(second).getView()).contains("客户信息")));
		String shown = text(Screens.page(second).getView());
		assertTrue(shown, shown.startsWith("陈先生|") && shown.contains("客户画像"));
	}

	/** 我的's web section (MyMiddleWebAddress, work.aspx) links the hot activities (activemsg://), each opening its own page. */
	@Test
	public void mineWebSectionOpensTheActivitiesItLinks() throws Exception {
		MobilePages.main();
		MobilePages.tab("我的");
		tapActivities();
	}

	/** 我的's web section links the estates' intros (commonurl://), each opening its own page in the web screen. */
	@Test
	public void mineWebSectionOpensTheIntrosItLinks() throws Exception {
		MobilePages.main();
		MobilePages.tab("我的");
		tapIntros(MainNewHome_WebFragment.class);
	}

	/** J13: the Mine page's 我的红包 pushes the H5 page with its address; callnumber:// dials, toback:// returns. */
	@Test
	public void h5PageLoadsTheOpenersAddressAndHandlesItsLinks() {
		MobilePages.HostPage host = MobilePages.start();
		DataNode option = new DataNode();
		option.putValue(MineFragmentNew.option_id, "我的红包");
		MineFragmentNew.handleOptionClickListener(host, option);
		MobilePages.settle();
		assertTrue(MobilePages.current() instanceof MyWebFragment);
		assertEquals(WEB + "redpacket.aspx?a=1&EmpID=E001", loaded());

		nextStarted();
		follow("callnumber://13800000009");
		assertTrue(MobilePages.dialog().contains("是否拨打电话？"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MobilePages.settle();
		Intent dial = nextStarted();
		assertNotNull(dial);
		assertTrue(String.valueOf(dial.getData()), String.valueOf(dial.getData()).contains("13800000009"));
		follow("toback://");
		assertTrue(MobilePages.waitFor(() -> MobilePages.current() instanceof MobilePages.HostPage));
	}

	/** J15: the adjustment's 销控表 loads the address the form row gives; a contractadjust:// pick is handed back in DataSource. */
	@Test
	public void adjustSalesTableLoadsTheRowsAddressAndHandsBackThePick() {
		MobilePages.HostPage host = MobilePages.start();
		// as AdjustFragment's PropertyName row does
		DataHolder holder = new DataHolder();
		holder.putBackup("DataSource", new DataNode());
		host.getMyData().putBackup("DataSource", holder.getBackup().getChild("DataSource"));
		DataNode row = new DataNode();
		row.putValue("FD1", "PropertyName");
		row.putValue("URL", WEB + "pin.aspx?ContractID=CT02");
		host.toDetailFragment(PinControlTableForAdjustFragment.class, holder, row);
		MobilePages.settle();
		assertTrue(MobilePages.current() instanceof PinControlTableForAdjustFragment);
		assertEquals(WEB + "pin.aspx?ContractID=CT02", loaded());

		follow("contractadjust://PR-77");
		assertTrue(MobilePages.waitFor(() -> MobilePages.current() instanceof MobilePages.HostPage));
		assertEquals("PR-77", host.getMyData().getBackup().getChild("DataSource").getRawValue("DataSource"));
	}

	/** J15: the deal-entry 销控表 (zhouba's dashboard link, router key ContractInSystem) keeps the building the page saves; a contract:// pick with an agent opens the deal form. */
	@Test
	public void dealSalesTableKeepsTheBuildingAndOpensTheDealForm() throws Exception {
		// zhouba's role shows the estate's agents (powerItem IsShowAgent); his current project is 阳光花园
		StandInSession.logInAs("020", "device-e006", "zhouba", "666666");
		MobilePages.main();
		PageHost.follow("销控表");
		assertTrue(MobilePages.current() instanceof PinControlTableFragment);
		assertEquals(WEB + "pin.aspx?path=020&estateid=ES01", loaded());
		callBridge("CCESMobile", "save", "B7");
		MobilePages.click("刷新");
		assertEquals(WEB + "pin.aspx?path=020&estateid=ES01&buildingid=B7", loaded());

		// with agents shown the pick first asks for the estate's agent (GetAgentInfo)
		follow("contract://PropertyID/PR-01");
		assertTrue(MobilePages.picker(), MobilePages.waitFor(() -> MobilePages.picker().contains("广州安居代理")));
		assertTrue(MobilePages.picker(), MobilePages.picker().contains("请选择代理") && !MobilePages.picker().contains("海景代理"));
		MobilePages.clickInMenu("云帆地产代理");
		assertTrue(MobilePages.waitFor(() -> MobilePages.current() instanceof DealReportFragment));
		DataNode deal = ((MobileBaseFragment) MobilePages.current()).getMyData().getBackup().getChild("_Data");
		assertEquals("AG2", deal.getRawValue("AgentID"));
		assertEquals("PR-01", deal.getRawValue("PropertyID"));
	}
}
