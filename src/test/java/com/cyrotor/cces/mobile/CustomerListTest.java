package com.cyrotor.cces.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.mobile.referral.CustomerAssignFragment;
import com.cyrotor.cces.mobile.referral.CustomerDetailFragment;
import com.cyrotor.cces.mobile.referral.CustomerInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J28 my (private) customers and J29 public customers: the lists and the VIP action. */
@RunWith(RobolectricTestRunner.class)
public class CustomerListTest {
	private MobilePages.HostPage host;

	@Before
	public void setUp() throws Exception {
		StandInSession.logInAsAgent();
		host = MobilePages.start();
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	private static void tapAction(String text) {
		for (int i = 0; i < MobilePages.rowCount(); i++) {
			View row = MobilePages.row(i);
			if (MobilePages.find(row, text) != null) {
				row.findViewById(R.id.inner_img_2).performClick();
				MobilePages.settle();
				return;
			}
		}
		throw new AssertionError("no row shows " + text + ": " + MobilePages.screen());
	}

	/** J28: the agent's own customers, visited ones first, the others under 未到访; 设置VIP is stored and the menu then offers 取消VIP. */
	@Test
	public void myCustomersAndTheVipAction() {
		host.to(MyCustomerFragment.class, null);
		String list = MobilePages.waitForText("刘女士");
		assertTrue(list, list.contains("我的客户"));
		assertFalse(list, list.contains("陈先生") || list.contains("黄先生"));
		MobilePages.click("未到访");
		list = MobilePages.waitForText("陈先生");
		assertFalse(list, list.contains("刘女士") || list.contains("黄先生"));

		tapAction("陈先生");
		MobilePages.clickInMenu("设置VIP");
		assertTrue(MobilePages.waitFor(() -> !MobilePages.picker().contains("设置VIP")));
		// opened again, the list reads the flag back from the server
		MobilePages.start().to(MyCustomerFragment.class, null);
		MobilePages.waitForText("刘女士");
		MobilePages.click("未到访");
		MobilePages.waitForText("陈先生");
		tapAction("陈先生");
		assertTrue(MobilePages.picker(), MobilePages.picker().contains("取消VIP") && !MobilePages.picker().contains("设置VIP"));
	}

	/**
	 * J28, J30: customers added with 私客's 新增 (快速登记, sunqi's workbench role) are listed by the 客户等级 picked: the
	 * form's A类 (class 1) under 未到访, B类 (class 2) under 已到访 with B类.
	 */
	@Test
	public void customersAddedFromMyCustomersAreListedByTheLevelPicked() throws Exception {
		StandInSession.logInAs("020", "device-e005", "sunqi", "555555");
		addFromMyCustomers("13911112222", "冯先生", null);
		addFromMyCustomers("13911113333", "卫女士", "B类");
		myCustomers();
		// 未到访's list is not 所有's once it leaves out the visited 吴女士; 已到访's once it leaves out 冯先生
		filter("未到访", "冯先生|", "吴女士");
		assertFalse(MobilePages.screen(), MobilePages.screen().contains("卫女士"));
		filter("已到访", "卫女士|", "冯先生");
		String row = "";
		for (int i = 0; i < MobilePages.rowCount(); i++) if (MobilePages.texts(MobilePages.row(i)).contains("卫女士|")) row = MobilePages.texts(MobilePages.row(i));
		assertTrue(row, row.contains("B类|") && !row.contains("A类"));
	}

	/** J28: 私客 → 未到访 → a row's 转到访 (the customer's form): a cleared name is refused; saved, the customer is listed under 已到访. */
	@Test
	public void turningACustomerToVisitedListsHimUnderVisited() throws Exception {
		StandInSession.logInAs("020", "device-e005", "sunqi", "555555");
		addFromMyCustomers("13911112222", "冯先生", null);
		myCustomers();
		// 未到访's list, not 所有's: him, and not the visited 吴女士 (CustomerClass 2)
		filter("未到访", "冯先生|", "吴女士");
		tapAction("冯先生");
		MobilePages.clickInMenu("转到访");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.current() instanceof CustomerInfoActivity
				&& MobilePages.screen().contains("13911112222")));
		MobilePages.type("冯先生", "");
		MobilePages.click("保存");
		assertEquals("请输入客户姓名", MobilePages.toast());
		MobilePages.type("请输入客户姓名", "冯先生");
		MobilePages.click("保存");
		assertTrue(MobilePages.toast(), MobilePages.waitFor(() -> "操作成功".equals(MobilePages.toast())));
		myCustomers();
		// 未到访's list is empty now (吴女士 is visited too); then 已到访's lists both
		filter("未到访", "暂无数据", "冯先生");
		MobilePages.click("已到访");
		boolean visited = MobilePages.waitFor(() -> MobilePages.screen().contains("冯先生|") && MobilePages.screen().contains("吴女士|"));
		assertTrue(MobilePages.screen(), visited);
	}

	/** 私客 from the main screen, once its first list (所有's, which holds 吴女士) shows. */
	private static void myCustomers() {
		MobilePages.main();
		MobilePages.tab("私客");
		MobilePages.waitForText("吴女士");
	}

	/** Picks the 私客 list's filter and waits until the list is its own: it shows shown, and not notShown. */
	private static void filter(String filter, String shown, String notShown) {
		MobilePages.click(filter);
		boolean own = MobilePages.waitFor(() -> MobilePages.screen().contains(shown) && !MobilePages.screen().contains(notShown));
		assertTrue(MobilePages.screen(), own);
	}

	/** 私客 → 新增 (快速登记): the phone and the name typed, and the level picked unless level is null; saved, it goes on to 配对楼盘. */
	private static void addFromMyCustomers(String phone, String name, String level) {
		myCustomers();
		MobilePages.click("新增");
		MobilePages.waitForText("客户等级");
		MobilePages.type("请输入联系电话", phone);
		MobilePages.type("请输入客户姓名", name);
		if (level != null) {
			MobilePages.click("A类");
			assertTrue(MobilePages.picker(), MobilePages.pick(level));
		}
		MobilePages.click("保存");
		assertTrue(MobilePages.waitFor(() -> MobilePages.screen().contains("配对楼盘")));
	}

	/**
	 * J29: the 公客 tab of an agent allowed to browse the pool (BrowsePublicCustomer) lists the public customers only (a row opens the
	 * detail); 全选 takes both to 客户分配, whose save takes them out of the pool to the adviser picked (项目客 names him, his 任务 lists
	 * their tasks), and back on 公客 the list is loaded again without them.
	 */
	@Test
	public void publicCustomersListThePublicPool() {
		MobilePages.main();
		MobilePages.tab("公客");
		assertEquals(PublicCustomerFragment.class, MobilePages.current().getClass());
		String list = MobilePages.waitForText("郑女士");
		assertTrue(list, list.contains("黄先生|") && list.contains("A类|200万|") && list.contains("76㎡|两房|") && list.contains("郑女士|"));
		assertFalse(list, list.contains("陈先生") || list.contains("刘女士") || list.contains("没有访问公客的权限"));
		MobilePages.row(1).performClick(); // row 0 is the list's pull-to-refresh header
		assertTrue(MobilePages.waitFor(() -> MobilePages.current() instanceof CustomerDetailFragment));
		MobilePages.current().back();
		MobilePages.settle();
		MobilePages.click("客户分配");
		MobilePages.click("全选");
		MobilePages.click("分配");
		String form = MobilePages.screen();
		assertTrue(form, MobilePages.current() instanceof CustomerAssignFragment && form.contains("黄先生") && form.contains("郑女士"));
		MobilePages.click("请选择顾问");
		assertTrue(MobilePages.waitFor(() -> MobilePages.picker().contains("孙七")));
		MobilePages.pick("孙七");
		MobilePages.click("保存");
		boolean reloaded = MobilePages.waitFor(() -> MobilePages.current() instanceof PublicCustomerFragment && MobilePages.screen().contains("暂无数据"));
		list = MobilePages.screen();
		assertTrue(list, reloaded && !list.contains("黄先生") && !list.contains("郑女士"));
		MobilePages.tab("项目客");
		assertTrue(MobilePages.screen(), MobilePages.waitForText("郑女士").contains("郑女士|(业务员:孙七)|"));
		// his 任务 lists the task that the form describes for each customer
		StandInSession.useDevice("device-e005");
		assertTrue(StandInSession.logIn("sunqi", "555555").isSuccess());
		MobilePages.main();
		MobilePages.tab("我的");
		MobilePages.click("任务");
		String tasks = MobilePages.waitForText("郑女士");
		assertTrue(tasks, tasks.contains("黄先生|") && tasks.contains("郑女士|") && tasks.contains("CALL客"));
	}

	/**
	 * J29: an agent with the pull right alone (zhouba) is offered 拉入个人池; it needs a checked row, and the one pulled in leaves the pool
	 * and is his (项目客 names him; her detail offers his actions).
	 */
	@Test
	public void theAgentWithThePullRightAlonePullsACustomerIn() throws Exception {
		StandInSession.logInAs("020", "device-e006", "zhouba", "666666");
		MobilePages.main();
		MobilePages.tab("公客");
		String list = MobilePages.waitForText("郑女士");
		assertTrue(list, list.contains("拉入个人池") && !list.contains("客户分配"));
		MobilePages.click("拉入个人池");
		MobilePages.click("拉入");
		assertEquals("请先选择！", MobilePages.toast());
		tapRow("郑女士");
		MobilePages.click("拉入");
		String form = MobilePages.screen();
		assertTrue(form, MobilePages.current() instanceof CustomerAssignFragment && form.contains("拉入个人池|") && form.contains("郑女士")
				&& !form.contains("黄先生"));
		MobilePages.click("保存");
		assertTrue(MobilePages.waitFor(() -> MobilePages.current() instanceof PublicCustomerFragment && !MobilePages.screen().contains("郑女士")));
		assertTrue(MobilePages.screen(), MobilePages.waitForText("黄先生").contains("黄先生"));
		MobilePages.tab("项目客");
		assertTrue(MobilePages.screen(), MobilePages.waitForText("郑女士").contains("郑女士|(业务员:周八)|"));
		// her detail offers her owner's actions (OwnedEmpID)
		tapRow("郑女士");
		MobilePages.waitForText("客户信息");
		MobilePages.view(R.id.titlebar_btn_other).performClick();
		MobilePages.settle();
		assertTrue(MobilePages.picker(), MobilePages.picker().contains("跟进|") && MobilePages.picker().contains("预约|"));
	}

	private static void tapRow(String text) {
		for (int i = 0; i < MobilePages.rowCount(); i++) {
			if (MobilePages.find(MobilePages.row(i), text) != null) {
				MobilePages.row(i).performClick();
				MobilePages.settle();
				return;
			}
		}
		throw new AssertionError("no row shows " + text + ": " + MobilePages.screen());
	}

	/** J29: an agent without that right (zhaoliu) is told so on the 公客 tab, and no customer is listed. */
	@Test
	public void publicCustomersAreRefusedWithoutTheRight() throws Exception {
		StandInSession.logInAs("020", "device-e004", "zhaoliu", "444444");
		MobilePages.main();
		MobilePages.tab("公客");
		String shown = MobilePages.screen();
		assertTrue(shown, shown.contains("亲，您没有访问公客的权限！"));
		assertFalse(shown, shown.contains("黄先生"));
	}
}
