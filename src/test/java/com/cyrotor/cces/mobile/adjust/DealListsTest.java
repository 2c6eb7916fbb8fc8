package com.cyrotor.cces.mobile.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyrotor.cces.R;

import android.support.v4.app.Fragment;

import com.cyrotor.cces.StandInSession;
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

	/** A6 成交业绩确认 */
	@Test
	public void achieveConfirmListsTheDeals() {
		assertListShows(AchieveConfirmFragment.class, "HT-CT02", "陈先生", "2600000");
	}

	/** A6: the row's confirm icon, once the user agrees, confirms the deal's achievement on the server. */
	@Test
	public void confirmingADealMarksItConfirmedOnTheServer() {
		assertListShows(AchieveConfirmFragment.class, "HT-CT02");
		assertTrue(host.tapInRow("HT-CT02", R.id.inner_img_2));
		String dialog = PageHost.confirmDialog();
		assertTrue(dialog, String.valueOf(dialog).contains("是否确认？"));
		assertTrue(PageHost.waitFor(() -> "1".equals(PageHost.contract("CT02").getRawValue("FlagConfirm"))));
		assertEquals("", PageHost.contract("CT01").getValueOrEmpty("FlagConfirm"));
	}

	/** A7 成交上数 */
	@Test
	public void achieveReportListsTheDeals() {
		assertListShows(AchieveReportFragment.class, "HT-CT02", "陈先生", "2600000");
	}

	/** A8 合同与放款完善 */
	@Test
	public void contractPaperListsTheDeals() {
		assertListShows(ContractPaperFragment.class, "刘女士", "陈先生");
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

	/** B5 变更业绩确认 */
	@Test
	public void contractAdjustConfirmListsTheAdjustments() {
		assertListShows(ContractAdjustFragment.class, "陈先生", "2550000");
	}

	/** B6 变更上数 */
	@Test
	public void adjustReportListsTheAdjustments() {
		assertListShows(AdjustReportFragment.class, "陈先生", "2550000");
	}

	/** C1 收佣申请记录 */
	@Test
	public void commissionApplicationsListTheApplications() {
		assertListShows(ReceptionVerifyListFragment.class, "阳光花园", "26000", "申请佣金");
	}
}
