package com.cyrotor.cces.mobile.referral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Referral jobs J1-J10: choosing a customer, referring, the lists, confirm/accept/refuse, records, detail, upkeep. */
@RunWith(RobolectricTestRunner.class)
public class ReferralTest {
	private Pages.HostPage host;

	@Before
	public void setUp() throws Exception {
		StandInSession.logInAsAgent();
		host = Pages.start();
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	static DataNode customer(String id) {
		for (DataNode c : Pages.rows(App.sessionManager.getMyCustomerInfo("{}", App.buildUserParams()))) {
			if (id.equals(c.getRawValue("CustomerID"))) return c;
		}
		throw new AssertionError("no customer " + id);
	}

	static List<DataNode> referrals() {
		return Pages.rows(App.sessionManager.getCustomerReferraInfo("{}", App.buildUserParams()));
	}

	/** J1: the menu tile lists the agent's own customers at his estate. */
	@Test
	public void chooseCustomerListsOwnCustomers() {
		MenuOptions.openOption(host, MenuOptions.optionRegistry.get("客户转介"));
		String shown = Pages.waitForText("陈先生");
		assertTrue(Pages.current() instanceof ReferralSelectFragment);
		assertTrue(shown, shown.contains("请选择客户转介"));
		assertTrue(shown, shown.contains("刘女士"));
		assertFalse("a public customer of nobody is not his", shown.contains("黄先生"));
	}

	/** J2: refer a customer to another estate: the receiver picked on the select page is stored, and 转介记录 (J8) shows it. */
	@Test
	public void referCustomerToAnotherEstate() {
		host.toReferralFragment(new DataHolder(), customer("C02"));
		Pages.settle();
		assertTrue(Pages.screen(), Pages.screen().contains("刘女士"));
		Pages.click("保存");
		assertEquals("请先选择接收项目！", Pages.toast());

		Pages.click("接收列表");
		assertTrue(Pages.current() instanceof ReferralSelectPage);
		assertTrue(Pages.picker(), Pages.choose("请选择项目", "海景名苑"));
		Pages.click("确定");
		assertTrue(Pages.current() instanceof ReferralAddPage);
		assertTrue(Pages.screen(), Pages.screen().contains("海景名苑"));

		int before = referrals().size();
		Pages.click("保存");
		assertTrue(Pages.waitFor(() -> referrals().size() == before + 1 && Pages.current() == host));
		MenuOptions.openOption(host, MenuOptions.optionRegistry.get("客户转介"));
		Pages.waitForText("刘女士");
		Pages.click("转介记录");
		Pages.waitForText("刘女士");
		String row = com.cyrotor.cces.Screens.texts(Pages.row(Pages.rowWith("刘女士")));
		assertTrue(row, row.contains("转给【海景名苑】"));
	}

	static DataNode referral(String id) {
		for (DataNode r : referrals()) {
			if (id.equals(r.getRawValue("ReferralID"))) return r;
		}
		return null;
	}

	/** J3: the referral list (the link of the agent's 我的 page) opens on the outgoing tab; a row opens the referral detail (mode 7), which loads it. */
	@Test
	public void referralListShowsOutgoingAndOpensDetail() throws Exception {
		Pages.link("menuturn://Type/ReferralOut");
		String shown = Pages.waitForText("陈先生");
		assertTrue(shown, shown.contains("转介明细") && shown.contains("吴女士"));
		assertFalse("an incoming referral is not on the outgoing tab", shown.contains("周先生"));
		Pages.clickRow(Pages.rowWith("陈先生"), 0);
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof TransferDetailFragment);
		assertTrue(Pages.waitForText("海景名苑"), Pages.screen().contains("转介详情"));
	}

	/** J4: the confirmation list (the link of the agent's 我的 page) shows the pending referrals into this estate, with their action menu. */
	@Test
	public void confirmationListShowsPendingIncoming() throws Exception {
		Pages.link("menuturn://Type/ReferralAudit");
		String shown = Pages.waitForText("周先生");
		assertTrue(shown, shown.contains("转介到访确认"));
		assertFalse("an outgoing referral is not confirmed here", shown.contains("陈先生"));
		Pages.clickRow(Pages.rowWith("周先生"), R.id.inner_img_2);
		String menu = Pages.picker();
		assertTrue(menu, menu.contains("确认") && menu.contains("拒绝"));
	}

	/** Opens the confirmation list and picks an action on the pending row, as a user does. */
	private void actOnPending(String action) {
		MenuOptions.openOption(host, MenuOptions.optionRegistry.get("转介确认"));
		Pages.waitForText("周先生");
		Pages.clickRow(Pages.rowWith("周先生"), R.id.inner_img_2);
		assertTrue(Pages.picker(), Pages.pick(action));
	}

	/** J6: accepting a report marks the referral accepted (Status 1) at the server. */
	@Test
	public void acceptReportMarksReferralAccepted() {
		actOnPending("报备接收");
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof ReferralAcceptFragment);
		assertTrue(Pages.screen(), Pages.screen().contains("报备接收"));
		Pages.click("确认");
		assertTrue(Pages.waitFor(() -> "1".equals(referral("RF02").getRawValue("Status"))));
		assertTrue(Pages.waitFor(() -> Pages.current() instanceof ReferralConfirmFragment));
	}

	/**
	 * J5, J7: 转介确认 holds two pending incoming referrals (周先生, 何女士). Confirming one: the page gets the row (backup LItem), needs
	 * an adviser, and sends the confirmation. Refusing the other needs a reason, then marks it refused (Status 2) with the reason.
	 * Opened again after each, the list holds the one left, then none.
	 */
	@Test
	public void oneIncomingReferralIsConfirmedAndTheOtherRefused() throws Exception {
		Pages.link("menuturn://Type/ReferralAudit");
		String shown = Pages.waitForText("何女士");
		assertTrue(shown, shown.contains("何女士") && shown.contains("周先生"));
		Pages.clickRow(Pages.rowWith("周先生"), R.id.inner_img_2);
		assertTrue(Pages.picker(), Pages.pick("确认"));
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof ReferralConfirmFragment2);
		assertTrue(Pages.screen(), Pages.screen().contains("海景名苑"));
		Pages.click("确认");
		assertTrue("the adviser is required", Pages.current() instanceof ReferralConfirmFragment2);
		assertTrue(Pages.picker(), Pages.choose("请选择接收顾问", "张三"));
		int before = referrals().size();
		Pages.click("确认");
		assertTrue(Pages.waitFor(() -> Pages.current() instanceof ReferralConfirmFragment));
		assertEquals("the referral is updated, not added", before, referrals().size());
		assertEquals("E001", referral("RF02").getRawValue("AcceptEmpID"));

		Pages.link("menuturn://Type/ReferralAudit");
		shown = Pages.waitForText("何女士");
		assertTrue(shown, shown.contains("何女士") && !shown.contains("周先生"));
		Pages.clickRow(Pages.rowWith("何女士"), R.id.inner_img_2);
		assertTrue(Pages.picker(), Pages.pick("拒绝"));
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof ReferralRefuseFragment);
		assertTrue(Pages.screen(), Pages.screen().contains("报备拒绝"));
		Pages.click("确认");
		assertEquals("0", referral("RF04").getRawValue("Status"));
		Pages.firstEdit().setText("客户已在本盘登记");
		Pages.click("确认");
		assertTrue(Pages.waitFor(() -> "2".equals(referral("RF04").getRawValue("Status"))));
		assertEquals("客户已在本盘登记", referral("RF04").getRawValue("RefusalReason"));
		assertTrue(Pages.waitFor(() -> Pages.current() instanceof ReferralConfirmFragment));

		Pages.link("menuturn://Type/ReferralAudit");
		assertTrue(Pages.screen(), Pages.waitForText("暂无数据").contains("转介到访确认") && !Pages.screen().contains("何女士"));
	}

	/** J8: the records page (from the choose page's right button) cancels an outgoing pending referral after a confirm. */
	@Test
	public void recordsCancelOutgoingReferral() {
		MenuOptions.openOption(host, MenuOptions.optionRegistry.get("客户转介"));
		Pages.waitForText("陈先生");
		Pages.click("转介记录");
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof ReferralRecordFragment);
		Pages.waitForText("陈先生");
		Pages.clickRow(Pages.rowWith("陈先生"), R.id.inner_img_2);
		assertTrue(Pages.picker(), Pages.pick("取消"));
		assertTrue(Pages.dialog(), Pages.dialog().contains("取消转介申请"));
		Pages.clickInDialog("确定");
		assertTrue(Pages.waitFor(() -> "3".equals(referral("RF01").getRawValue("Status"))));
	}

	/** J9: the detail opened from an outgoing pending record (mode 2) loads it; its applicant without audit rights (sunqi) cancels it on the server. */
	@Test
	public void detailFromRecordCancelsReferral() throws Exception {
		StandInSession.logInAs("020", "device-e005", "sunqi", "555555");
		host = Pages.start();
		MenuOptions.openOption(host, MenuOptions.optionRegistry.get("客户转介"));
		Pages.waitForText("吴女士");
		Pages.click("转介记录");
		Pages.waitForText("吴女士");
		Pages.clickRow(Pages.rowWith("吴女士"), 0);
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof TransferDetailFragment);
		// the row's name shows at once; the record's log once the detail is loaded
		String shown = Pages.waitForText("孙七申请转介至海景名苑");
		assertTrue(shown, shown.contains("转介详情") && shown.contains("吴女士") && shown.contains("2026-12-11|孙七申请转介至海景名苑"));
		Pages.click("操作");
		assertTrue(Pages.picker(), Pages.pick("取消"));
		Pages.clickInDialog("确定");
		assertTrue(Pages.waitFor(() -> "3".equals(referral("RF03").getRawValue("Status"))));
	}

	/**
	 * J10 转介维护 (the link of the agent's 我的 page): an intro is published only with its period, then listed beside the
	 * estate's other; the edit form shows the stored period, so it saves unchanged; the form deletes.
	 */
	@Test
	public void introUpkeepPublishesEditsAndDeletes() throws Exception {
		Pages.link("menuturn://Type/EstateIntroInfoEdit");
		String shown = Pages.waitForText("南北通透三房");
		int seeded = Pages.rows(App.sessionManager.getEstateIntroInfos("{}", App.buildUserParams())).size();
		assertTrue(shown, shown.contains("转介维护") && shown.contains("2026-12-01 至 2026-12-31"));

		Pages.click("发布");
		Pages.waitForText("有效期");
		Pages.firstEdit().setText("新盘加推");
		Pages.firstEdit().setText("近地铁两房");
		Pages.click("保存");
		assertEquals("有效期必须有开始于结束日期！", Pages.toast());
		for (String side : new String[] { "开始日期", "结束日期" }) {
			Pages.click(side);
			com.cyrotor.cces.Screens.pressPositive(org.robolectric.shadows.ShadowDialog.getLatestDialog());
			Pages.settle();
		}
		Pages.click("保存");
		assertTrue(Pages.screen(), Pages.waitFor(() -> Pages.current() instanceof ReferralListFragment3 && Pages.screen().contains("近地铁两房")));
		assertTrue(Pages.screen(), Pages.screen().contains("南北通透三房"));

		Pages.clickRow(Pages.rowWith("南北通透三房"), 0);
		shown = Pages.waitForText("南向三房");
		assertTrue(shown, shown.contains("转介信息修改") && shown.contains("2026-12-01") && shown.contains("2026-12-31") && shown.contains("均价|35000"));
		Pages.click("操作");
		assertTrue(Pages.picker(), Pages.pick("保存"));
		assertTrue(Pages.screen(), Pages.waitFor(() -> Pages.current() instanceof ReferralListFragment3));

		Pages.clickRow(Pages.rowWith("南北通透三房"), 0);
		Pages.waitForText("南向三房");
		Pages.click("操作");
		assertTrue(Pages.picker(), Pages.pick("删除"));
		Pages.clickInDialog("确定");
		assertTrue(Pages.waitFor(() -> Pages.rows(App.sessionManager.getEstateIntroInfos("{}", App.buildUserParams())).size() == seeded));
	}

	/** Adds a receiver estate on the add page through the select page, as the user does. */
	private static void addReceiver(String estate) {
		Pages.click("接收列表");
		assertTrue(Pages.picker(), Pages.choose("请选择项目", estate));
		Pages.click("确定");
	}

	/** J2 rules: the same estate and adviser twice is refused; tapping a receiver opens it for editing with its values shown. */
	@Test
	public void receiverRulesOnReferral() {
		host.toReferralFragment(new DataHolder(), customer("C01"));
		Pages.settle();
		addReceiver("海景名苑");
		addReceiver("海景名苑");
		assertTrue(Pages.current() instanceof ReferralAddPage);
		int before = referrals().size();
		Pages.click("保存");
		assertEquals("同一项目同一业务员只能选择一次！", Pages.toast());
		assertEquals(before, referrals().size());

		Pages.clickRow(0, 0);
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof ReferralSelectPage);
		assertEquals("海景名苑", Pages.field("接收项目").getText().toString());
	}

	/** J5 rule: a visit confirmed with a visit date after today is refused. */
	@Test
	public void confirmRefusesFutureVisitDate() {
		actOnPending("确认");
		assertTrue(Pages.picker(), Pages.choose("请选择接收顾问", "张三"));
		android.widget.CheckBox visited = null;
		java.util.ArrayDeque<android.view.View> todo = new java.util.ArrayDeque<>();
		todo.add(Pages.current().getView());
		while (!todo.isEmpty() && visited == null) {
			android.view.View v = todo.poll();
			if (v instanceof android.widget.CheckBox && v.getVisibility() == android.view.View.VISIBLE) visited = (android.widget.CheckBox) v;
			if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) todo.add(((android.view.ViewGroup) v).getChildAt(i));
		}
		visited.performClick();
		Pages.settle();
		java.util.Calendar tomorrow = java.util.Calendar.getInstance();
		tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
		Pages.field("到访日期").setText(new java.text.SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()));
		int before = referrals().size();
		Pages.click("确认");
		assertEquals("请选择正确的到访日期！", Pages.toast());
		assertTrue(Pages.current() instanceof ReferralConfirmFragment2);
		assertEquals(before, referrals().size());
	}
}
