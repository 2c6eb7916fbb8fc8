package com.cyrotor.cces.mobile.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobilePages;
import com.cyrotor.cces.mobile.notmix.PinControlTableForAdjustFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The deal editors that load a server form (FormAdapter rows) for one contract: deal report, contract paper, online signing. */
@RunWith(RobolectricTestRunner.class)
public class ContractFormsTest {
	private PageHost host;

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
		host = PageHost.start();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	private DataHolder holder(String contractId, String type) {
		DataNode contract = new DataNode();
		contract.putValue("ContractID", contractId);
		DataHolder holder = new DataHolder();
		holder.putBackup("_Data", contract);
		if (type != null) holder.putBackupString("_CurType", type);
		return holder;
	}

	/** A9 合同编辑: the form loads once (edits survive a child page), the payments stay in step, and the save is kept. */
	@Test
	public void contractEditorLoadsOnceKeepsPaymentsInStepAndSaves() {
		host.open(ContractEditPage.class, holder("CT02", "1"));
		assertTrue(host.screen(), host.waitForText("合同价"));
		assertTrue(host.screen().contains("合同编辑"));
		assertEquals("2600000", host.field("合同价").getText().toString());

		host.field("首付款").setText("1000000");
		assertEquals(1600000d, Double.parseDouble(host.field("按揭款").getText().toString()), 0.001);

		host.activity.replacePage(ContractOperationFragment.class, holder("CT02", "4"));
		assertTrue(host.waitForText("合同信息"));
		host.tapTitle(R.id.titlebar_btn_left);
		PageHost.idle(1000);
		assertNotNull(host.current(ContractEditPage.class));
		assertEquals("1000000", host.field("首付款").getText().toString());

		host.tapTitle(R.id.titlebar_btn_other);
		assertTrue(PageHost.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
		host.open(ContractEditPage.class, holder("CT02", "1"));
		assertTrue(host.screen(), host.waitForText("合同价"));
		assertEquals("1000000", host.field("首付款").getText().toString());
	}

	/** A3 修改成交报告: a new price recomputes the achievement total from the points and bonus. */
	@Test
	public void dealReportRecomputesTheAchievementFromThePrice() {
		host.open(DealReportFragment.class, holder("CT01", null));
		assertTrue(host.screen(), host.waitForText("楼价"));
		assertEquals("3400000", host.field("楼价").getText().toString());
		host.field("奖励点数").setText("0.5");
		host.field("楼价").setText("3000000");
		assertTrue(host.field("实际业绩").getText().toString(), host.field("实际业绩").getText().toString().startsWith("45000"));

		host.tapTitle(R.id.titlebar_btn_other);
		assertTrue(PageHost.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
		host.open(DealReportFragment.class, holder("CT01", null));
		assertTrue(host.screen(), host.waitForText("楼价"));
		assertEquals("3000000", host.field("楼价").getText().toString());
	}

	/**
	 * A1 成交录入 from zhangsan's home tile: a property picked on the 销控表 opens an empty deal form holding it; the deal
	 * date, the contract number and the customer (picked from his customers) are required; the saved deal lists in 销售记录
	 * with the others, under his name, with its customer, contract number and achievement (公司收入, the form's 实际业绩).
	 */
	@Test
	public void aNewDealFromTheSalesTableListsInTheSalesRecords() throws Exception {
		MobilePages.main();
		PageHost.tile("成交录入");
		PageHost.follow("5-0501");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("楼价")));
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("阳光花园5-0501") && !MobilePages.screen().contains("HT-CT0"));
		DealReportFragment deal = (DealReportFragment) MobilePages.current();
		PageHost.field(deal.getView(), "佣金点数").setText("1");
		PageHost.field(deal.getView(), "楼价").setText("1880000");
		assertEquals("18800", PageHost.field(deal.getView(), "实际业绩").getText().toString().replaceFirst("\\.0+$", ""));
		MobilePages.activity().findViewById(R.id.titlebar_btn_other).performClick();
		assertEquals("合同编号有误！", ShadowToast.getTextOfLatestToast());
		PageHost.field(deal.getView(), "合同编号").setText("HT-0501");
		MobilePages.activity().findViewById(R.id.titlebar_btn_other).performClick();
		assertEquals("客户有误！", ShadowToast.getTextOfLatestToast());
		PageHost.of(MobilePages.activity()).tapRowField("客户");
		View customers = MobilePages.activity().findViewById(R.id.pullupmenu);
		assertTrue(PageHost.texts(customers), PageHost.waitFor(() -> PageHost.texts(customers).contains("刘女士")));
		assertTrue(PageHost.texts(customers), com.cyrotor.cces.Screens.pickRow(MobilePages.firstList(customers), "陈先生"));
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("客户|陈先生|"));
		MobilePages.activity().findViewById(R.id.titlebar_btn_other).performClick();
		assertEquals("成交日期有误！", ShadowToast.getTextOfLatestToast());
		PageHost.of(MobilePages.activity()).tapRowField("成交日期");
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		picker.updateDate(2026, java.util.Calendar.DECEMBER, 15);
		com.cyrotor.cces.Screens.pressPositive(picker);
		MobilePages.settle();
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("成交日期|2026-12-15|"));
		MobilePages.activity().findViewById(R.id.titlebar_btn_other).performClick();
		assertTrue(PageHost.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
		MobilePages.current().back();
		MobilePages.settle();
		PageHost.tile("销售记录");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("阳光花园5-0501|")));
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("陈先生|139****0001|1880000|")
				&& MobilePages.screen().contains("|18800|张三(2026-12-15)|待审核|HT-0501") && MobilePages.screen().contains("HT-CT01"));
	}

	/**
	 * 房号 of the deal form (成交录入) and of the adjustment form (变更记录 → 修改) opens the estate's 销控表, whose property
	 * picked fills the form: 5-0502 (换房) the deal form with its area, 5-0501 调价 CA01's form with its price too.
	 */
	@Test
	public void thePropertyPickedOnTheSalesTableFillsTheDealAndAdjustmentForms() throws Exception {
		MobilePages.main();
		PageHost.tile("成交录入");
		PageHost.follow("5-0501");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("房号|阳光花园5-0501|")));
		pickProperty("5-0502");
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("房号|阳光花园5-0502|") && !MobilePages.screen().contains("5-0501"));
		assertEquals("76", PageHost.field(MobilePages.current().getView(), "面积").getText().toString());

		MobilePages.main();
		PageHost.tile("变更记录");
		PageHost main = PageHost.of(MobilePages.activity());
		assertTrue(main.screen(), main.waitForText("张三(2026-12-10)"));
		assertTrue(main.tapInRow("张三(2026-12-10)", R.id.inner_img_2));
		MobilePages.settle();
		MobilePages.clickInMenu("修改");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("房号|阳光花园5-0802|")));
		pickProperty("5-0501 调价");
		assertTrue(MobilePages.screen(), MobilePages.current() instanceof AdjustFragment && MobilePages.screen().contains("房号|阳光花园5-0501|"));
		assertEquals("3380000", PageHost.field(MobilePages.current().getView(), "楼价").getText().toString());
	}

	/** Taps the form's 房号 row and, on the 销控表 it opens, the link showing text; back on the form. */
	private static void pickProperty(String text) throws Exception {
		PageHost.of(MobilePages.activity()).tapRowField("房号");
		assertTrue(MobilePages.waitFor(() -> MobilePages.current() instanceof PinControlTableForAdjustFragment));
		PageHost.follow(text);
		assertTrue(MobilePages.waitFor(() -> MobilePages.screen().contains("房号|")));
	}

	/** A10 网签, from the 网签 of HT-CT02's menu on 合同与放款完善: the record number is required; with it the record is saved. */
	@Test
	public void onlineSigningNeedsTheRecordNumber() {
		DealListsTest.paperMenu("HT-CT02");
		MobilePages.clickInMenu("网签");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("网签编号")));
		assertTrue(MobilePages.current() instanceof OnlineSignPage);
		MobilePages.activity().findViewById(R.id.titlebar_btn_other).performClick();
		assertEquals("网签编号有误！", ShadowToast.getTextOfLatestToast());

		PageHost.field(MobilePages.current().getView(), "网签编号").setText("WQ-2026-001");
		MobilePages.activity().findViewById(R.id.titlebar_btn_other).performClick();
		assertTrue(PageHost.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
		host.open(OnlineSignPage.class, holder("CT02", null));
		assertTrue(host.screen(), host.waitForText("网签编号"));
		assertEquals("WQ-2026-001", host.field("网签编号").getText().toString());
	}
}
