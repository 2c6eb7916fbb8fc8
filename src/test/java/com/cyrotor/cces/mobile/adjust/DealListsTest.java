package com.cyrotor.cces.mobile.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyrotor.cces.R;

import android.support.v4.app.Fragment;

import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.mobile.MobilePages;
import com.cyrotor.cces.base.ObjectCache.DataHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The deal and adjustment list screens (opened from the menus with an empty holder): each lists its records from the server. */
@RunWith(RobolectricTestRunner.class)
public class DealListsTest {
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

	private void assertListShows(Class<? extends Fragment> page, String... texts) {
		host.open(page, new DataHolder());
		assertTrue(host.screen(), host.waitForText(texts[0]));
		String screen = host.screen();
		for (String text : texts) assertTrue(text + " in " + screen, screen.contains(text));
	}

	/** A5 成交审核 */
	@Test
	public void contractAuditListsTheDeals() {
		assertListShows(ContractAuditFragment.class, "HT-CT01", "刘女士", "3400000");
	}

	/** A5: 成交审核 filtered to one audit state, in batch mode with 全选, audits all those deals in one request. */
	private void batch(String state, String button) {
		host.open(ContractAuditFragment.class, new DataHolder());
		assertTrue(host.screen(), host.waitForText("HT-CT01"));
		com.cyrotor.cces.Screens.clickUp(com.cyrotor.cces.Screens.find(host.current().getView(), "审核状态"));
		PageHost.idle(300);
		assertTrue(com.cyrotor.cces.Screens.pickRow(picker(host.activity.getWindow().getDecorView()), state));
		PageHost.idle(500);
		assertTrue(host.screen(), host.waitForText(button));
		host.tapTitle(R.id.titlebar_btn_other);
		host.tapTitle(R.id.titlebar_btn_other2);
		host.tapTitle(R.id.titlebar_btn_other);
		assertTrue(String.valueOf(PageHost.confirmDialog()).contains("是否批量审核？"));
	}

	/** The pull-down picker's list (the last list of the window). */
	private static android.widget.AdapterView<?> picker(android.view.View v) {
		android.widget.AdapterView<?> last = v instanceof android.widget.AdapterView ? (android.widget.AdapterView<?>) v : null;
		for (int i = 0; v instanceof android.view.ViewGroup && !(v instanceof android.widget.AdapterView) && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			android.widget.AdapterView<?> found = picker(((android.view.ViewGroup) v).getChildAt(i));
			if (found != null) last = found;
		}
		return last;
	}

	/** A5: the pending deals (HT-CT01, HT-CT03) audited together. */
	@Test
	public void batchAuditAuditsThePendingDeals() {
		batch("待审核", "批量审核");
		assertTrue(PageHost.waitFor(() -> "1".equals(PageHost.contract("CT01").getRawValue("FlagAudit"))));
		assertEquals("1", PageHost.contract("CT03").getRawValue("FlagAudit"));
		assertTrue(host.screen(), PageHost.waitFor(() -> !host.screen().contains("HT-CT01") && !host.screen().contains("HT-CT03")));
	}

	/** A6: the row's confirm icon, once the user agrees, confirms the deal's achievement on the server. */
	@Test
	public void confirmingADealMarksItConfirmedOnTheServer() {
		assertListShows(AchieveConfirmFragment.class, "HT-CT02");
		assertTrue(host.tapInRow("HT-CT02", R.id.inner_img_2));
		String dialog = PageHost.confirmDialog();
		assertTrue(dialog, String.valueOf(dialog).contains("是否确认？"));
		assertTrue(PageHost.waitFor(() -> "1".equals(PageHost.contract("CT02").getRawValue("FlagAchieveConfirm"))));
		assertEquals("0", PageHost.contract("CT01").getRawValue("FlagAchieveConfirm"));
	}

	/** The row menu of the deal showing text on zhangsan's 合同与放款完善 (home tile): opens it, returns its texts. */
	static String paperMenu(String text) {
		MobilePages.main();
		PageHost.tile("合同与放款完善");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains(text)));
		assertTrue(PageHost.tapInRow(MobilePages.current().getView(), text, R.id.inner_img_2));
		MobilePages.settle();
		return MobilePages.picker();
	}

	/**
	 * A8 合同与放款完善: each deal's menu offers the paper actions it allows (HT-CT04: a new contract, undoing online
	 * signing and confirmation); HT-CT02's 合同确认 confirms its contract, which its row then shows.
	 */
	@Test
	public void contractPaperMenusOfferTheDealsPaperActions() {
		String menu = paperMenu("HT-CT04");
		assertTrue(menu, menu.contains("新增合同") && menu.contains("反网签") && menu.contains("合同反确认") && !menu.contains("编辑合同"));
		menu = paperMenu("HT-CT02");
		assertTrue(menu, menu.contains("编辑合同") && menu.contains("编辑放款") && menu.contains("网签") && menu.contains("合同确认") && !menu.contains("新增合同"));
		MobilePages.clickInMenu("合同确认");
		assertTrue(MobilePages.dialog(), MobilePages.dialog().contains("是否确认？"));
		MobilePages.clickInDialog("确定");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("HT-CT02|2600000|98|阳光花园5-0802|34000|合同已确认|")));
	}

	/** B2 变更记录 */
	@Test
	public void adjustRecordListsTheAdjustments() {
		assertListShows(AdjustRecordFragment.class, "陈先生", "2550000");
	}

	/** B4 变更审批 */
	@Test
	public void adjustAuditListsTheAdjustments() {
		assertListShows(AdjustAuditFragment.class, "陈先生", "2550000");
	}

	/** C1 收佣申请记录 */
	@Test
	public void commissionApplicationsListTheApplications() {
		assertListShows(ReceptionVerifyListFragment.class, "阳光花园", "26000", "申请佣金");
	}
}
