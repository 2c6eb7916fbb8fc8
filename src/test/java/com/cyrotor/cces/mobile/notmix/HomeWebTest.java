package com.cyrotor.cces.mobile.notmix;

import static com.cyrotor.cces.WebPages.callBridge;
import static com.cyrotor.cces.WebPages.follow;
import static com.cyrotor.cces.WebPages.loaded;
import static com.cyrotor.cces.mobile.notmix.WebPagesTest.nextStarted;
import static com.cyrotor.cces.mobile.notmix.WebPagesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.Screens;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.WebPages;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainAct;
import com.cyrotor.cces.mobile.MobilePages;
import com.cyrotor.cces.mobile.common.ReportAct;
import com.cyrotor.cces.mobile.notmix.laozong.Southern_HomeFragment;
import com.cyrotor.cces.mobile.notmix.laozong.Southern_RDataPlatformFragment;
import com.cyrotor.cces.mobile.notmix.laozong.Southern_SecondFragment;
import com.cyrotor.cces.mobile.rongim.RongIMConversationListAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** J6-J10, J16, J17: the home web dashboards, their link schemes and the report pages they lead to. */
@RunWith(RobolectricTestRunner.class)
public class HomeWebTest {
	private static final String WEB = "http://apphub.example/gzweb/";
	private MobilePages.HostPage host;

	@Before
	public void logIn() throws Exception {
		// zhouba's role has the web dashboard home (MoHomePageUrl) and the report pages' addresses, and two projects
		StandInSession.logInAs("020", "device-e006", "zhouba", "666666");
		host = MobilePages.start();
	}

	@After
	public void stop() {
		WebPages.current = null;
		StandInSession.stopServer();
	}

	/** J6: the main screen's home loads the role's home page for the current project; 项目 switches project and reloads it with the new one. */
	@Test
	public void dashboardLoadsForTheProjectAndSwitchesProject() {
		MobilePages.main();
		WebPages.current = MobilePages.current();
		assertTrue(String.valueOf(WebPages.current), WebPages.current instanceof MainHome_NewFragment);
		String url = loaded();
		assertTrue(url, url.startsWith(WEB + "mohome.aspx?v=1&CompanyPath=020&EstateID=ES01&EmpID=E006") && url.endsWith("&CustomerPlatform=2"));
		assertTrue(text(WebPages.current.getView()), text(WebPages.current.getView()).contains("阳光花园") && text(WebPages.current.getView()).contains("项目"));

		Screens.click(WebPages.current.getView(), "项目", () -> "");
		PopupWindow popup = shadowOf((android.app.Application) App.getContext()).getLatestPopupWindow();
		assertNotNull(popup);
		AdapterView<?> list = MobilePages.firstList(popup.getContentView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row).contains("海景名苑")) {
				clickable(row).performClick();
				break;
			}
		}
		MobilePages.settle();
		assertEquals("ES02", App.estateID);
		WebPages.current = MobilePages.current();
		assertTrue(text(WebPages.current.getView()), text(WebPages.current.getView()).contains("海景名苑"));
		assertTrue(loaded(), loaded().contains("&EstateID=ES02&") && loaded().contains("&EstateName=%E6%B5%B7%E6%99%AF%E5%90%8D%E8%8B%91&"));
	}

	private static View clickable(View v) {
		if (v.hasOnClickListeners()) return v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View c = clickable(((android.view.ViewGroup) v).getChildAt(i));
				if (c != null) return c;
			}
		}
		return null;
	}

	/** The dashboard (mohome.aspx) links the hot activities (activemsg://), each opening its own page. */
	@Test
	public void dashboardOpensTheActivitiesItLinks() throws Exception {
		MobilePages.main();
		WebPagesTest.tapActivities();
	}

	/** The dashboard links the estates' intros (commonurl://), each opening its own page on the second page. */
	@Test
	public void dashboardOpensTheIntrosItLinks() throws Exception {
		MobilePages.main();
		WebPagesTest.tapIntros(MainHome_SecondFragment.class);
	}

	/** J7: trunurl:// opens the second page on the prefixed address; its modetail:// SystemMsg opens the conversation list; a wrong or cut-short link says so. */
	@Test
	public void trunUrlOpensTheSecondPageAndItsRouterReachesNativeScreens() {
		host.to(MainHome_NewFragment.class, null);
		MobilePages.settle();
		follow("modetail://Type");
		assertEquals("跳转有误", MobilePages.toast());
		follow("menuturn://Nope/x");
		assertEquals("跳转有误", MobilePages.toast());
		follow("trunurl://report/day.aspx?d=1");
		assertTrue(MobilePages.current() instanceof MainHome_SecondFragment);
		assertEquals(WEB + "report/day.aspx?d=1", loaded());

		nextStarted();
		follow("modetail://Type/SystemMsg");
		Intent list = nextStarted();
		assertNotNull(list);
		assertEquals(RongIMConversationListAct.class.getName(), list.getComponent().getClassName());
	}

	/** J7: the new home's CustomerReg link asks for the estate's agent (GetAgentInfo) and opens 登记客户 with it. */
	@Test
	public void customerRegAsksForTheAgentThenOpensRegistration() {
		DataNode link = new DataNode();
		link.putValue("EstateID", "ES02");
		MainNewHome_WebFragment.toMenuturnClass(host, "CustomerReg", link);
		assertEquals("ES02", App.estateID);
		assertTrue(MobilePages.picker(), MobilePages.waitFor(() -> MobilePages.picker().contains("海景代理")));
		assertFalse(MobilePages.picker().contains("广州安居代理"));
		MobilePages.clickInMenu("海景代理");
		assertTrue(MobilePages.waitFor(() -> MobilePages.current() instanceof com.cyrotor.cces.mobile.ReferralDetailFragment));
		DataNode agent = ((com.cyrotor.cces.mobile.MobileBaseFragment) MobilePages.current()).getMyData().getBackup().getChild("__Data");
		assertEquals("AG3", agent.getRawValue("AgentID"));
	}

	/** J8: intelligence:// opens 军情 on the south-report prefix; its trunurl:// goes on to the second page. */
	@Test
	public void intelligenceLinkOpensTheJunqingPage() {
		host.to(MainHome_NewFragment.class, null);
		MobilePages.settle();
		follow("intelligence://jq.aspx?a=1");
		assertTrue(MobilePages.current() instanceof MainHome_JQPageFragment);
		assertEquals(WEB + "south/jq.aspx?a=1", loaded());
		assertTrue(MobilePages.screen().contains("军情"));
		follow("trunurl://d.aspx");
		assertTrue(MobilePages.current() instanceof MainHome_SecondFragment);
		assertEquals(WEB + "south/d.aspx", loaded());
	}

	/** J17: the dashboard's 话务报表 (external://Type/CallCenterReport) opens the call-centre work report with the device-auth header. */
	@Test
	public void callCentreReportLinkOpensTheBrowserWithDeviceAuth() throws Exception {
		MobilePages.main();
		com.cyrotor.cces.mobile.adjust.PageHost.follow("话务报表");
		assertTrue(MobilePages.waitFor(() -> MobilePages.current() instanceof WebBrowserFragment));
		MobilePages.waitFor(() -> loaded() != null);
		String url = loaded();
		assertTrue(url, url.endsWith("/Report/frmMobileHomePage.aspx?WorkType=1&key=E006&ReportDimension=2") && url.startsWith("http://apphub.example"));
		String auth = shadowOf(WebPages.web()).getLastAdditionalHttpHeaders().get("vObjAuth");
		assertTrue(auth, auth != null && auth.contains("E006"));
	}

	/** J9: 报数平台 loads the role's report address with the caller's parameters; 战报 opens the battle report. */
	@Test
	public void reportPlatformLoadsAndOpensTheBattleReport() {
		host.to(MainSouthReportFragment.class, null);
		MobilePages.settle();
		String url = loaded();
		assertTrue(url, url.startsWith(WEB + "south.aspx?v=1&CompanyPath=020&EstateID=ES01&EmpID=E006"));
		MobilePages.click("战报");
		assertTrue(MobilePages.current() instanceof MainRDataUrlFragment);
		assertEquals(WEB + "rdata.aspx", loaded());
	}

	/** J10: the headquarters account's home tab loads its home page; its link trunurl:// opens the boss second page, and so does 军情's. */
	@Test
	public void bossHomeLoadsAndOpensItsSecondPage() throws Exception {
		StandInSession.logInAs("000", "device-e008", "zhengshi", "888888");
		MobilePages.main();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof Southern_HomeFragment);
		String url = loaded();
		assertTrue(url, url.startsWith("http://apphub.example/hqweb/home.aspx?v=1&CompanyPath=000") && url.contains("E008"));
		WebPages.tap("trunurl://boss/a.aspx");
		assertTrue(MobilePages.current() instanceof Southern_SecondFragment);
		assertEquals("http://apphub.example/hqweb/boss/a.aspx", loaded());
		MobilePages.tab("军情");
		WebPages.tap("trunurl://boss/jq.aspx");
		assertTrue(MobilePages.current() instanceof Southern_SecondFragment);
		assertEquals("http://apphub.example/hqweb/boss/jq.aspx", loaded());
	}

	/** J10: the boss 报数平台 tab loads the account's platform address; 横屏 reopens it full-screen in ReportAct with 返回. */
	@Test
	public void bossReportPlatformOpensFullScreen() throws Exception {
		StandInSession.logInAs("000", "device-e008", "zhengshi", "888888");
		MobilePages.main();
		MobilePages.tab("报数平台");
		assertTrue(loaded(), loaded().endsWith("/hqweb/rdp.aspx"));
		nextStarted();
		MobilePages.click("横屏");
		Intent full = nextStarted();
		assertEquals(ReportAct.class.getName(), full.getComponent().getClassName());
		ReportAct act = Robolectric.buildActivity(ReportAct.class, full).setup().get();
		MobilePages.settle();
		WebPages.current = act.getSupportFragmentManager().findFragmentById(R.id.__content);
		assertTrue(WebPages.current instanceof Southern_RDataPlatformFragment);
		assertTrue(text(WebPages.current.getView()).contains("返回"));
		assertTrue(loaded(), loaded().endsWith("/hqweb/rdp.aspx"));
	}

	/** J16: a report of the 报表 tab (wujiu's new menu) opens ReportAct's detail page with the report's address; the page can hide 筛选. */
	@Test
	public void reportDetailLoadsTheReportAndHidesTheFilterOnRequest() throws Exception {
		StandInSession.logInAs("020", "device-e007", "wujiu", "777777");
		MobilePages.main();
		MobilePages.tab("报表");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("销售日报")));
		nextStarted();
		android.widget.ExpandableListView list = (android.widget.ExpandableListView) MobilePages.firstList(MobilePages.current().getView());
		list.performItemClick(list.getExpandableListAdapter().getChildView(0, 0, true, null, list), 1, 0);
		Intent intent = nextStarted();
		ReportAct act = Robolectric.buildActivity(ReportAct.class, intent).setup().get();
		MobilePages.settle();
		WebPages.current = act.getSupportFragmentManager().findFragmentById(R.id.__content);
		assertTrue(WebPages.current instanceof ReportDetailFragment);
		assertEquals(WEB + "rpt/sales.aspx?EmpID=E007&Platform=2", loaded());
		String s = text(WebPages.current.getView());
		assertTrue(s, s.contains("销售日报") && s.contains("筛选"));
		callBridge("mo", "showFilterBtn", 0);
		assertFalse(text(WebPages.current.getView()).contains("筛选"));
	}
}
