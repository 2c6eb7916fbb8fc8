package com.cyrotor.bagencyold.old.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrotor.cces.App;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.WebPages;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobilePages;
import com.cyrotor.cces.mobile.notmix.MainHome_SecondFragment;
import com.cyrotor.cces.mobile.notmix.MineFragmentNew;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J23-J25: seat numbers (from the Mine page's 坐席号码), phone suppliers and workflow approvals (web router keys). */
@RunWith(RobolectricTestRunner.class)
public class SeatsAndSuppliersTest {
	private MobilePages.HostPage host;

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
		host = MobilePages.start();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	private void openSeats() {
		DataNode option = new DataNode();
		option.putValue(MineFragmentNew.option_id, "坐席号码");
		MineFragmentNew.handleOptionClickListener(host, option);
		assertTrue(MobilePages.screen(), OldPages.waitForPage(SeatTelListFragment.class, "02088880002"));
	}

	/** J23: the employee's seats; a non-default one is made the answering seat (stored in loginInfo, list shows it). */
	@Test
	public void seatListSetsTheAnsweringSeat() {
		openSeats();
		String screen = MobilePages.screen();
		assertTrue(screen, screen.contains("我的坐席号码") && screen.contains("02088880001") && !screen.contains("02088880003"));
		OldPages.tap("02088880002");
		MobilePages.clickInMenu("将(02088880002)设置为接听坐席");
		assertTrue(MobilePages.waitFor(() -> "02088880002".equals(App.loginInfo.getRawValue("SeatTelDefault"))));
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("02088880001|02088880002|默认|")));
		// the answering seat offers no menu; the old one can now be deleted
		OldPages.tap("02088880002");
		assertTrue(MobilePages.picker(), !MobilePages.picker().contains("删除坐席号码"));
		OldPages.tap("02088880001");
		MobilePages.clickInMenu("删除坐席号码(02088880001)");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> !MobilePages.screen().contains("02088880001")));
	}

	/** J23: 申请新坐席 requires the number, then applies; the list shows the new seat on return. */
	@Test
	public void applyingForASeatNeedsTheNumberAndAddsIt() {
		openSeats();
		OldPages.tap("申请新坐席");
		assertTrue(MobilePages.screen(), OldPages.waitForPage(SeatApplyFragment.class, "坐席号码"));
		OldPages.field("坐席号码").setText("02088880009");
		OldPages.tap("保存");
		assertTrue(MobilePages.waitFor(() -> MobilePages.dialog().contains("保存成功")));
		OldPages.confirm();
		assertTrue(MobilePages.screen(), OldPages.waitForPage(SeatTelListFragment.class, "02088880009"));
	}

	/** J24: the web link menuturn://Type/TelSuppliers opens the supplier list; choosing one makes it the default. */
	@Test
	public void supplierListSetsTheDefaultLine() {
		MainHome_SecondFragment.toMenuturnClass(host, "TelSuppliers", new DataNode());
		assertTrue(MobilePages.screen(), OldPages.waitForPage(SupplierListFragment.class, "备用线路"));
		assertTrue(MobilePages.screen().contains("电话供应商列表"));
		OldPages.tap("备用线路");
		MobilePages.clickInMenu("是");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("默认线路|备用线路|默认|")));
	}

	/** J24 from wujiu's 我的 page, whose web section links menuturn://Type/TelSuppliers: the Huawei line lists his charge numbers; buying one is confirmed and shown, and 为所有号码购买套餐 buys the rest. */
	@Test
	public void huaweiLineOpensChargeNumbersAndBuysAPackage() throws Exception {
		StandInSession.logInAs("020", "device-e007", "wujiu", "777777");
		MobilePages.main();
		MobilePages.tab("我的");
		WebPages.tap("menuturn://Type/TelSuppliers");
		assertTrue(MobilePages.screen(), OldPages.waitForPage(SupplierListFragment.class, "华为云线路"));
		MobilePages.click("华为云线路");
		assertTrue(MobilePages.screen(), OldPages.waitForPage(HuaweiChargeListFragment.class, "+8602088880077"));
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("华为计费号码列表") && !MobilePages.screen().contains("+8602088880001"));
		OldPages.tap("+8602088880007");
		MobilePages.clickInMenu("是");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("+8602088880007|2026-12-02|已购买套餐|")
				&& MobilePages.screen().contains("+8602088880077|2026-12-03|未购买套餐|")));
		MobilePages.view(com.cyrotor.cces.R.id.titlebar_btn_right).performClick();
		MobilePages.settle();
		MobilePages.clickInMenu("为所有号码购买套餐");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("+8602088880077|2026-12-03|已购买套餐|")));
	}

	/** J25: the link 我的日程 (menuturn://Type/MySchedule) of his 我的 page opens 待办事项; a confirmed reject is sent (Workflow/Audit) and kept by the server. */
	@Test
	public void workflowRejectIsConfirmedAndKept() throws Exception {
		MobilePages.link("menuturn://Type/MySchedule");
		assertTrue(MobilePages.screen(), OldPages.waitForPage(WorkflowListFragment.class, "折扣申请 3-1201"));
		OldPages.tap("拒绝");
		assertTrue(OldPages.confirm().contains("是否拒绝？"));
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("已拒绝")));

		MobilePages.link("menuturn://Type/MySchedule");
		assertTrue(MobilePages.screen(), OldPages.waitForPage(WorkflowListFragment.class, "已拒绝"));
		assertFalse(MobilePages.screen().contains("|拒绝|"));
	}

	/**
	 * J25: 待办事项's condition bar (the list reply's menus) filters by 审批状态; 更多 opens the field search
	 * (Workflow/GetLayoutOfSearch), whose 申请人 filters the list.
	 */
	@Test
	public void workflowConditionBarAndFieldSearchFilterTheList() throws Exception {
		MobilePages.link("menuturn://Type/MySchedule");
		assertTrue(MobilePages.screen(), OldPages.waitForPage(WorkflowListFragment.class, "折扣申请 5-0802"));
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("折扣申请 3-1201") && MobilePages.screen().contains("审批状态"));
		OldPages.tap("审批状态");
		assertTrue(OldPages.pickInPage("审批通过"));
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> !MobilePages.screen().contains("折扣申请 3-1201")
				&& MobilePages.screen().contains("折扣申请 5-0802")));

		OldPages.tap("更多");
		assertTrue(MobilePages.screen(), OldPages.waitForPage(ReferralDetailFragment.class, "申请人"));
		assertTrue(MobilePages.screen().contains("待办项搜索"));
		OldPages.field("申请人").setText("张三");
		OldPages.tap("搜索");
		assertTrue(MobilePages.screen(), OldPages.waitForPage(WorkflowListFragment.class, "待办事项"));
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("折扣申请 3-1201")
				&& !MobilePages.screen().contains("折扣申请 5-0802")));
		// the bar's labels, refreshed after the search, show the state picked by its text, not its code
		assertTrue(MobilePages.screen(), MobilePages.screen().startsWith("待办事项|审批通过|"));
	}
}
