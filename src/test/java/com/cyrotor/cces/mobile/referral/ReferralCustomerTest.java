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
import com.cyrotor.cces.mobile.MobilePages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Customer jobs J11-J19: project customers and transfer, phone edit, detail, assign/pull, report, same-class lists, pairing, completion. */
@RunWith(RobolectricTestRunner.class)
public class ReferralCustomerTest {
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
		return ReferralTest.customer(id);
	}

	/** Taps the main screen's home tile named name. */
	private static void tile(String name) {
		android.widget.AdapterView<?> tiles = MobilePages.firstList(MobilePages.current().getView());
		for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
			android.view.View tile = tiles.getAdapter().getView(i, null, tiles);
			if (MobilePages.texts(tile).contains(name + "|")) tiles.performItemClick(tile, i, i);
		}
		MobilePages.settle();
	}

	/** Taps the row of the main screen's page that shows text. */
	private static void tapRow(String text) {
		for (int i = 0; i < MobilePages.rowCount(); i++) {
			if (MobilePages.texts(MobilePages.row(i)).contains(text)) {
				MobilePages.row(i).performClick();
				MobilePages.settle();
				return;
			}
		}
		throw new AssertionError("no row " + text + ": " + MobilePages.screen());
	}

	/** Opens the detail of the row that shows the customer, and taps item in the menu of its title bar. */
	private static void detailMenu(String customer, String item) {
		tapRow(customer);
		MobilePages.waitForText("客户信息");
		MobilePages.view(R.id.titlebar_btn_other).performClick();
		MobilePages.settle();
		MobilePages.clickInMenu(item);
	}

	/** Logs in as another account of the seed on its device; the stand-in keeps its records. */
	private static void logInAs(String device, String logonId, String password) {
		StandInSession.useDevice(device);
		assertTrue(StandInSession.logIn(logonId, password).isSuccess());
	}

	/**
	 * J11: the 项目客 tab, mass mode: nothing checked is refused, and so is a save without an adviser; the checked
	 * customers are transferred to the adviser picked (孙七): the project's list names him as theirs, a public one (郑女士)
	 * leaves 公客, and his 私客 lists them, the one not yet visited under 未到访.
	 */
	@Test
	public void projectCustomersTransferCheckedCustomersToTheAdviserPicked() {
		MobilePages.main();
		MobilePages.tab("项目客");
		String shown = MobilePages.waitForText("刘女士");
		assertTrue(shown, MobilePages.current() instanceof CustomerListFragment && shown.contains("项目客户") && shown.contains("刘女士|(业务员:张三)|"));
		assertFalse("the visited tab holds no unvisited customer", shown.contains("陈先生"));
		MobilePages.click("所有");
		MobilePages.waitForText("陈先生");
		MobilePages.click("客户转移");
		MobilePages.click("转移");
		assertEquals("请先选择！", MobilePages.toast());
		tapRow("刘女士");
		tapRow("陈先生");
		tapRow("郑女士");
		MobilePages.click("转移");
		assertTrue(MobilePages.current().getClass().getSimpleName() + " " + MobilePages.toast(), MobilePages.current() instanceof CustomerTransfer);
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("陈先生,刘女士"));
		MobilePages.click("保存");
		assertTrue("the adviser is required", MobilePages.current() instanceof CustomerTransfer);
		MobilePages.click("请选择顾问");
		assertTrue(MobilePages.picker(), MobilePages.waitFor(() -> MobilePages.pick("孙七")));
		MobilePages.click("保存");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.current() instanceof CustomerListFragment && MobilePages.screen().contains("刘女士|(业务员:孙七)|")));
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("陈先生|(业务员:孙七)|") && !MobilePages.screen().contains("业务员:张三"));
		MobilePages.tab("公客");
		assertFalse("a public customer transferred leaves the pool", MobilePages.waitForText("黄先生").contains("郑女士"));

		logInAs("device-e005", "sunqi", "555555");
		MobilePages.main();
		MobilePages.tab("私客");
		shown = MobilePages.waitForText("刘女士|");
		assertTrue(shown, shown.contains("刘女士|") && shown.contains("吴女士|") && shown.contains("郑女士|"));
		MobilePages.click("未到访");
		assertTrue(MobilePages.screen(), MobilePages.waitForText("陈先生").contains("陈先生"));
	}

	/** J12: editing a customer's phone: phone 1 is required; the new number is stored. */
	@Test
	public void editPhoneStoresNewNumber() {
		host.toFragment(CustomerContactEdit.class, customer("C01"));
		Pages.settle();
		assertTrue(Pages.screen(), Pages.screen().contains("修改客户电话"));
		android.widget.EditText phone = (android.widget.EditText) Pages.find(Pages.current().getView(), "13900000001");
		phone.setText("");
		Pages.click("保存");
		assertEquals("13900000001", customer("C01").getRawValue("ContactNumber"));
		phone.setText("13911112222");
		Pages.click("保存");
		assertTrue(Pages.waitFor(() -> "13911112222".equals(customer("C01").getRawValue("ContactNumber"))));
		assertEquals("13900000001", customer("C01").getRawValue("OldContactNumber"));
	}

	/**
	 * J13: the customer detail opened from a row of the main screen's 同类盘客 loads that customer (钱女士, another
	 * adviser's, not the first row), with its phase bar, and offers 分配.
	 */
	@Test
	public void customerDetailLoadsCustomer() {
		MobilePages.main();
		tile("同类盘客");
		MobilePages.waitForText("钱女士");
		tapRow("钱女士");
		assertTrue(MobilePages.current().getClass().getSimpleName() + " " + MobilePages.toast(), MobilePages.current() instanceof CustomerDetailFragment);
		String shown = MobilePages.waitForText("客户信息");
		assertTrue(shown, shown.startsWith("钱女士|") && !shown.contains("刘女士"));
		assertTrue(MobilePages.view(R.id.step_view).isShown());
		MobilePages.view(R.id.titlebar_btn_other).performClick();
		MobilePages.settle();
		assertTrue(MobilePages.picker(), MobilePages.picker().contains("分配|"));
	}

	/**
	 * J13: the detail of another adviser's customer past the first phase (吴女士, Status 2) opened from 项目客 offers 举报 and,
	 * by the right, 分配 (zhangsan) or 拉入 (zhouba, the pull right alone); 举报 opens the report of that customer.
	 */
	@Test
	public void detailOfAnotherAdvisersCustomerOffersAssignOrPullAndReport() throws Exception {
		String[][] accounts = { { "device-e001", "zhangsan", "123456", "分配|", "拉入|" }, { "device-e006", "zhouba", "666666", "拉入|", "分配|" } };
		for (String[] account : accounts) {
			StandInSession.logInAs("020", account[0], account[1], account[2]);
			MobilePages.main();
			MobilePages.tab("项目客");
			MobilePages.waitForText("吴女士");
			tapRow("吴女士");
			assertTrue(MobilePages.screen(), MobilePages.current() instanceof CustomerDetailFragment && MobilePages.waitForText("客户信息").startsWith("吴女士|"));
			MobilePages.view(R.id.titlebar_btn_other).performClick();
			MobilePages.settle();
			String menu = MobilePages.picker();
			assertTrue(account[1] + ": " + menu, menu.contains(account[3]) && menu.contains("举报|") && !menu.contains(account[4]));
		}
		MobilePages.clickInMenu("举报");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.current() instanceof CustomerReportPage && MobilePages.screen().contains("吴女士")));
	}

	/** J18: the detail's key icon lists the estates paired with the customer under his tip; a row's 转介 refers him to that estate. */
	@Test
	public void pairedEstatesReferTheCustomer() {
		MenuOptions.openOption(host, MenuOptions.optionRegistry.get("客户转介"));
		Pages.waitForText("陈先生");
		Pages.clickRow(Pages.rowWith("陈先生"), R.id.inner_title);
		Pages.waitForText("陈先生");
		Pages.view(R.id.ll_key).performClick();
		String shown = Pages.waitForText("阳光花园");
		assertTrue(shown, Pages.current() instanceof PairEstateFragment && shown.contains("配对楼盘"));
		assertTrue(shown, shown.contains("为陈先生配对的楼盘"));
		Pages.clickRow(Pages.rowWith("阳光花园"), R.id.inner_btn_referral);
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof ReferralAddPage);
		shown = Pages.waitForText("陈先生");
		assertTrue(shown, shown.contains("13900000001") && shown.contains("阳光花园"));
	}

	/**
	 * J14: 同类盘客 → a customer's detail → 分配, a form that closes its parent page too: an adviser is required; the
	 * customer assigned is the adviser's (孙七's 私客 lists her), with the task that the form describes in his 任务.
	 */
	@Test
	public void assignFromTheDetailHandsTheCustomerToTheAdviserWithHerTask() {
		MobilePages.main();
		tile("同类盘客");
		MobilePages.waitForText("钱女士");
		detailMenu("钱女士", "分配");
		assertTrue(MobilePages.screen(), MobilePages.current() instanceof CustomerAssignFragment && MobilePages.screen().contains("钱女士"));
		MobilePages.click("保存");
		assertTrue("the adviser is required", MobilePages.current() instanceof CustomerAssignFragment);
		MobilePages.click("请选择顾问");
		assertTrue(MobilePages.picker(), MobilePages.waitFor(() -> MobilePages.pick("孙七")));
		MobilePages.click("保存");
		assertTrue("the detail is closed too: " + MobilePages.current(), MobilePages.waitFor(() -> MobilePages.current() instanceof SameClassCustomerFragment));

		logInAs("device-e005", "sunqi", "555555");
		MobilePages.main();
		MobilePages.tab("私客");
		String list = MobilePages.waitForText("钱女士|");
		assertTrue(list, list.contains("钱女士|") && list.contains("吴女士|"));
		MobilePages.tab("我的");
		MobilePages.click("任务");
		String tasks = MobilePages.waitForText("钱女士");
		assertTrue(tasks, MobilePages.current() instanceof TaskListFragment && tasks.contains("钱女士|") && tasks.contains("CALL客"));
	}

	/**
	 * J14: 拉入 from the detail of another adviser's customer (zhouba, the pull right alone) makes her his: the project's
	 * list names him as hers, and 孙七's 私客 no longer lists her.
	 */
	@Test
	public void pullInMakesTheCustomerTheCallers() throws Exception {
		StandInSession.logInAs("020", "device-e006", "zhouba", "666666");
		MobilePages.main();
		MobilePages.tab("项目客");
		assertTrue(MobilePages.screen(), MobilePages.waitForText("吴女士").contains("吴女士|(业务员:孙七)|"));
		detailMenu("吴女士", "拉入");
		assertTrue(MobilePages.screen(), MobilePages.current() instanceof CustomerAssignFragment && MobilePages.screen().contains("拉入个人池|"));
		MobilePages.click("保存");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.current() instanceof CustomerListFragment && MobilePages.screen().contains("吴女士|(业务员:周八)|")));

		logInAs("device-e005", "sunqi", "555555");
		MobilePages.main();
		MobilePages.tab("私客");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("暂无数据")));
		assertFalse(MobilePages.screen(), MobilePages.screen().contains("吴女士"));
	}

	/** J15: reporting a customer: the page shows the customer passed in, and the report content is required. */
	@Test
	public void reportNeedsContent() {
		host.toDetailFragment(CustomerReportPage.class, customer("C03"));
		Pages.settle();
		assertTrue(Pages.screen(), Pages.screen().contains("客户举报") && Pages.screen().contains("黄先生"));
		Pages.click("确认");
		assertTrue(Pages.current() instanceof CustomerReportPage);
		assertEquals("", Pages.dialog());
		assertEquals("1", customer("C03").getRawValue("IsPublic"));
	}

	/** J16: same-class customers: mass assign needs a checked row and opens the assign form with it. */
	@Test
	public void sameClassMassAssignOpensAssignForm() {
		MenuOptions.openOption(host, MenuOptions.optionRegistry.get("同类盘客"));
		String shown = Pages.waitForText("刘女士");
		assertTrue(shown, shown.contains("同类盘客"));
		Pages.click("客户分配");
		Pages.click("分配");
		assertEquals("请先选择！", Pages.toast());
		Pages.clickRow(Pages.rowWith("刘女士"), 0);
		Pages.click("分配");
		assertTrue(Pages.current().getClass().getSimpleName() + " " + Pages.toast(), Pages.current() instanceof CustomerAssignFragment);
		assertTrue(Pages.screen(), Pages.screen().contains("刘女士"));
	}

	/** J17: same-class public customers, the main screen's 同类公客 tile: an agent allowed to browse sees the public customers. */
	@Test
	public void publicCustomersAreListed() {
		MobilePages.main();
		tile("同类公客");
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof PublicCustomerFragment);
		String shown = MobilePages.waitForText("黄先生");
		assertTrue(shown, shown.contains("同类公客"));
		assertFalse(shown, shown.contains("没有访问公客的权限"));
		assertFalse("a private customer is not public", shown.contains("刘女士"));
	}

	/** J19: the completion list (the link of the agent's 我的 page) shows own customers; the completion form is built from the customer's template and needs a name. */
	@Test
	public void completionFormLoadsTemplateAndNeedsName() throws Exception {
		Pages.link("menuturn://Type/CustomerComplete");
		String shown = Pages.waitForText("陈先生");
		assertTrue(shown, shown.contains("请选择客户完善") && shown.contains("刘女士"));
		Pages.clickRow(Pages.rowWith("陈先生"), 0);
		assertTrue(Pages.current().getClass().getSimpleName() + " " + Pages.toast(), Pages.current() instanceof CustomerInfoActivity);
		shown = Pages.waitForText("基本信息");
		assertTrue(shown, shown.contains("资料完善") && shown.contains("13900000001"));
		((android.widget.EditText) Pages.find(Pages.current().getView(), "陈先生")).setText("");
		Pages.click("保存");
		assertTrue(Pages.current() instanceof CustomerInfoActivity);
		assertEquals("陈先生", customer("C01").getRawValue("CustName"));
	}

	/** J14 rules: an assignment starting before today, or ending before it starts, is refused. */
	@Test
	public void assignRefusesBadDates() {
		List<DataNode> chosen = new ArrayList<>();
		chosen.add(customer("C02"));
		DataHolder holder = new DataHolder();
		holder.putList("LItem", chosen);
		holder.putString("_From", "1");
		host.to(CustomerAssignFragment.class, holder);
		Pages.settle();
		assertTrue(Pages.picker(), Pages.choose("请选择顾问", "张三"));
		Pages.field("分配时间").setText("2000-01-01");
		Pages.click("保存");
		assertEquals("开始时间小于当前时间！", Pages.toast());
		Pages.field("分配时间").setText("2099-01-02");
		Pages.field("完成时间").setText("2099-01-01");
		Pages.click("保存");
		assertEquals("开始时间不能大于结束时间！", Pages.toast());
		assertTrue(Pages.current() instanceof CustomerAssignFragment);
		assertEquals("E001", customer("C02").getRawValue("OwnedEmpID"));
	}
}
