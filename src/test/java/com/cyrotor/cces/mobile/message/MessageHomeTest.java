package com.cyrotor.cces.mobile.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.Screens;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.WebPages;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.cces.mobile.MobilePages;
import com.cyrotor.cces.mobile.ReferralDetailFragment;
import com.cyrotor.cces.mobile.common.MyWebAct;
import com.cyrotor.cces.mobile.notmix.MainNewHome_WebFragment;
import com.cyrotor.cces.mobile.notmix.MyWebFragment;
import com.cyrotor.cces.mobile.notmix.WebPagesTest;
import com.cyrotor.cces.mobile.referral.ReferralFormFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J13 the message home tab (message.HomeFragment) and J14 its conversation list (MessageListFragment2). */
@RunWith(RobolectricTestRunner.class)
public class MessageHomeTest {

	@Before
	public void setUp() throws Exception {
		// sunqi's role has the workbench home (roleItem IsWorkBench) as the main screen's first tab
		StandInSession.logInAs("020", "device-e005", "sunqi", "555555");
		MobilePages.main();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof HomeFragment);
		MobilePages.waitForText("本周成交喜报");
	}

	@After
	public void tearDown() {
		WebPages.current = null;
		StandInSession.stopServer();
	}

	private static void tapRow(String text) {
		for (int i = 0; i < MobilePages.rowCount(); i++) {
			View row = MobilePages.row(i);
			if (MobilePages.texts(row).contains(text)) {
				row.performClick();
				MobilePages.settle();
				return;
			}
		}
		throw new AssertionError("no row " + text + ": " + MobilePages.screen());
	}

	private static Intent nextStarted() {
		return shadowOf((Application) App.getContext()).getNextStartedActivity();
	}

	/** J13: the home tab shows the user's estate as its title and the conversations under it. */
	@Test
	public void theHomeTabShowsTheEstateAndConversations() {
		String shown = MobilePages.screen();
		assertTrue(shown, shown.contains("阳光花园|") && shown.contains("阳光花园群") && shown.contains("大家好"));
	}

	/** J14: a group row opens its group chat; a notice row opens the host with that kind of message list, which lists his notices. */
	@Test
	public void aConversationRowOpensItsChat() {
		tapRow("阳光花园群");
		Intent chat = nextStarted();
		assertTrue(String.valueOf(chat), chat != null && chat.getData() != null);
		assertEquals("G01", chat.getData().getQueryParameter("targetId"));

		tapRow("本周成交喜报");
		Intent list = nextStarted();
		assertTrue(String.valueOf(list), list != null && MainActForSecond.class.getName().equals(list.getComponent().getClassName()));
		assertEquals("message_list", list.getStringExtra("param_type"));
		assertEquals("系统通知", ((DataNode) list.getSerializableExtra("param_dataRecord")).getRawValue("MesFlagName"));
		// which lists his system messages
		MainActForSecond notices = Robolectric.buildActivity(MainActForSecond.class, list).setup().get();
		MobilePages.waitFor(() -> Screens.texts(Screens.page(notices).getView()).contains("吴女士转介至海景名苑，待对方确认"));
		String shown = Screens.texts(Screens.page(notices).getView());
		assertTrue(shown, shown.contains("吴女士转介至海景名苑，待对方确认") && shown.contains("本周成交喜报：周先生转介至阳光花园"));
	}

	/** J14: 删除 on a private chat removes that conversation at the server; the other private chat stays. */
	@Test
	public void deletingAPrivateChatRemovesIt() {
		View row = null;
		for (int i = 0; row == null && i < MobilePages.rowCount(); i++) {
			if (MobilePages.texts(MobilePages.row(i)).contains("周末一起带看")) row = MobilePages.row(i);
		}
		ContextMenu menu = new ContextMenuBuilder(MobilePages.activity());
		row.createContextMenu(menu);
		MobilePages.activity().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(0));
		assertTrue(MobilePages.toast(), MobilePages.waitFor(() -> "删除成功".equals(MobilePages.toast())));
		MobilePages.main();
		String shown = MobilePages.waitForText("海景名苑的客户已到访");
		assertTrue(shown, !shown.contains("周末一起带看") && shown.contains("阳光花园群"));
	}

	/** J13: a free number searched opens 快速登记 with that number, locked; the customer saved there is then found by it. */
	@Test
	public void aFreeNumberOpensQuickRegistrationWithIt() {
		search("1234");
		assertEquals("请输入正确的电话号码！", MobilePages.toast());
		search("13911112222");
		register("13911112222", "冯先生");
		MobilePages.main();
		MobilePages.waitForText("本周成交喜报");
		search("13911112222");
		assertTrue(MobilePages.dialog(), MobilePages.waitFor(() -> MobilePages.dialog().contains("13911112222已登记")));
	}

	/**
	 * J13: with the estate's agents shown (fengyi's powerItem IsShowAgent), a free number searched first asks for his estate's
	 * agent (GetAgentInfo), then opens 快速登记 with it; the customer saved there keeps the agent.
	 */
	@Test
	public void withAgentsShownAFreeNumberAsksForTheAgentFirst() throws Exception {
		StandInSession.logInAs("020", "device-e011", "fengyi", "111222");
		MobilePages.main();
		search("13911113333");
		assertTrue(MobilePages.picker(), MobilePages.waitFor(() -> MobilePages.picker().contains("广州安居代理")));
		assertTrue(MobilePages.picker(), MobilePages.picker().contains("请选择代理") && !MobilePages.picker().contains("海景代理"));
		MobilePages.clickInMenu("云帆地产代理");
		register("13911113333", "何先生");
		assertTrue(MobilePages.rows(App.sessionManager.getMyCustomerInfo("{}", App.buildUserParams())).stream()
				.anyMatch(c -> "13911113333".equals(c.getRawValue("ContactNumber")) && "AG2".equals(c.getRawValue("AgentID"))));
	}

	/** 快速登记, opened for number: the number is locked; the customer named is saved, and 配对楼盘 follows. */
	private static void register(String number, String name) {
		assertTrue(MobilePages.waitFor(() -> MobilePages.current() instanceof ReferralDetailFragment));
		MobilePages.waitForText("联系电话");
		assertFalse(MobilePages.find(MobilePages.current().getView(), number).isEnabled());
		MobilePages.type("请输入客户姓名", name);
		MobilePages.view(R.id.titlebar_btn_other).performClick();
		assertTrue(MobilePages.waitFor(() -> MobilePages.screen().contains("配对楼盘")));
	}

	/** Taps the item showing text in the menu of the title bar's right button. */
	private static void menu(String text) {
		MobilePages.view(R.id.titlebar_btn_right).performClick();
		MobilePages.settle();
		PopupWindow popup = shadowOf((Application) App.getContext()).getLatestPopupWindow();
		AdapterView<?> items = MobilePages.firstList(popup.getContentView());
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			View item = items.getAdapter().getView(i, null, items);
			if (MobilePages.texts(item).contains(text)) Screens.click(item, text, () -> "");
		}
		MobilePages.settle();
	}

	/** The right menu's 登记二维码, once its web page shows. */
	private static void qrPage() {
		menu("登记二维码");
		assertTrue(MobilePages.waitFor(() -> MobilePages.current() instanceof MyWebFragment));
	}

	/** J13: the right menu's 登记二维码 opens the registration QR page of his estate (HaiXinFangErWeiMaUrl), served for that estate. */
	@Test
	public void registrationQrCodeOpensTheEstatesPage() throws Exception {
		qrPage();
		assertTrue(WebPages.loaded(), WebPages.loaded().startsWith("http://apphub.example/gzweb/hxf/qr.aspx?EstateID=ES01"));
		String page = WebPages.served();
		assertTrue(page, page.contains("<title>登记二维码</title>") && page.contains("阳光花园"));
	}

	/** The registration QR page's 咨询电话 (callnumber://) dials the estate's consultation number (Ask_Tel). */
	@Test
	public void registrationQrCodePageDialsTheEstatesNumber() throws Exception {
		qrPage();
		nextStarted();
		WebPages.tap("callnumber://02088886601");
		assertTrue(MobilePages.dialog(), MobilePages.dialog().contains("是否拨打电话？"));
		Screens.pressPositive(ShadowDialog.getLatestDialog());
		MobilePages.settle();
		Intent dial = nextStarted();
		assertTrue(String.valueOf(dial), dial != null && String.valueOf(dial.getData()).contains("02088886601"));
	}

	/** The registration QR page's 楼盘详情 (tourl://) opens, in a new web screen, the address its page hands back: the estate's page. */
	@Test
	public void registrationQrCodePageOpensTheEstatesDetail() throws Exception {
		qrPage();
		nextStarted();
		WebPages.tap("tourl://");
		WebPages.runScript();
		Intent next = nextStarted();
		assertTrue(String.valueOf(next), next != null && MyWebAct.class.getName().equals(next.getComponent().getClassName()));
		WebPages.current = Robolectric.buildActivity(MyWebAct.class, next).setup().get().getSupportFragmentManager().findFragmentById(R.id.__content);
		MobilePages.settle();
		assertEquals("http://apphub.example/gzweb/hxf/estate.aspx?EstateID=ES01", WebPages.loaded());
		String page = WebPages.served();
		assertTrue(page, page.contains("<title>楼盘详情</title>") && page.contains("阳光花园 天河路1号"));
	}

	/** The registration QR page's 返回 (toback://) goes back to the home. */
	@Test
	public void registrationQrCodePageGoesBack() throws Exception {
		qrPage();
		WebPages.tap("toback://");
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.waitFor(() -> MobilePages.current() instanceof HomeFragment));
	}

	/** The 工作台 tab's page (WorkBenchUrl, workbench.aspx) links the hot activities (activemsg://), each opening its own page. */
	@Test
	public void workbenchOpensTheActivitiesItLinks() throws Exception {
		MobilePages.click("工作台");
		WebPagesTest.tapActivities();
	}

	/** The 工作台 tab's page links the estates' intros (commonurl://), each opening its own page in the web screen. */
	@Test
	public void workbenchOpensTheIntrosItLinks() throws Exception {
		MobilePages.click("工作台");
		WebPagesTest.tapIntros(MainNewHome_WebFragment.class);
	}

	/** J13: a workbench role with a web dashboard (fengyi, roleItem MoHomePageUrl) has 转介维护 in that menu, which opens the intro form. */
	@Test
	public void aWorkbenchWithADashboardOpensIntroUpkeep() throws Exception {
		StandInSession.logInAs("020", "device-e011", "fengyi", "111222");
		MobilePages.main();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof HomeFragment);
		menu("转介维护");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.current() instanceof ReferralFormFragment));
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("转介信息发布") && MobilePages.screen().contains("请输入标题")));
		int before = MobilePages.rows(App.sessionManager.getEstateIntroInfos("{}", App.buildUserParams())).size();
		MobilePages.type("请输入标题", "冬季特惠");
		MobilePages.click("保存");
		assertEquals("请输入卖点", MobilePages.toast());
		MobilePages.type("请输入卖点", "近地铁");
		for (String side : new String[] { "开始日期", "结束日期" }) {
			MobilePages.click(side);
			Screens.pressPositive(ShadowDialog.getLatestDialog());
			MobilePages.settle();
		}
		MobilePages.click("保存");
		assertTrue(MobilePages.waitFor(() -> MobilePages.rows(App.sessionManager.getEstateIntroInfos("{}", App.buildUserParams())).size() == before + 1));
	}

	/** J28: 私客's 来源楼盘 其它盘 lists his customers of his other estate (海景名苑), whose batch 操作 offers 拉入. */
	@Test
	public void otherEstatesCustomersAreListedAndOfferedPullIn() {
		MobilePages.tab("私客");
		MobilePages.waitForText("吴女士");
		MobilePages.click("筛选");
		MobilePages.click("本盘");
		assertTrue(MobilePages.picker(), MobilePages.pick("其它盘"));
		MobilePages.click("搜索");
		String list = MobilePages.waitForText("韩先生");
		assertTrue(list, list.contains("韩先生|139****0023|") && list.contains("海景名苑") && !list.contains("吴女士"));
		MobilePages.click("批量操作");
		MobilePages.click("操作");
		assertEquals("请先选择！", MobilePages.toast());
		tapRow("韩先生");
		MobilePages.click("操作");
		PopupWindow popup = shadowOf((Application) App.getContext()).getLatestPopupWindow();
		String actions = MobilePages.texts(popup.getContentView());
		assertTrue(actions, actions.contains("拉入|"));
	}

	/** J13: the title (his estate) switches estate: 海景名苑 picked, the title names it and 私客 lists that estate's customers. */
	@Test
	public void switchingTheEstateListsItsCustomers() {
		MobilePages.view(R.id.titlebar_title).performClick();
		// the picker fills its rows from a background task
		assertTrue(MobilePages.picker(), MobilePages.waitFor(() -> MobilePages.picker().contains("海景名苑")));
		assertTrue(MobilePages.picker(), MobilePages.picker().contains("请选择项目") && MobilePages.pick("海景名苑"));
		assertTrue(MobilePages.screen(), MobilePages.screen().startsWith("海景名苑|"));
		MobilePages.tab("私客");
		String list = MobilePages.waitForText("韩先生");
		assertTrue(list, list.contains("韩先生|139****0023|") && !list.contains("吴女士"));
	}

	private static void search(String phone) {
		((EditText) MobilePages.view(R.id.searchbar_content)).setText(phone);
		MobilePages.view(R.id.searchbar_btn_search).performClick();
		MobilePages.settle();
	}
}
