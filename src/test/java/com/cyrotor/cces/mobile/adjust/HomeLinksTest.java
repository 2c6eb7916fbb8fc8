package com.cyrotor.cces.mobile.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.Screens;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.WebPages;
import com.cyrotor.cces.mobile.MobilePages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The deal and adjustment screens that zhouba's web dashboard (首页) links to, directly (modetail://) or through its
 * second page (业绩) and 军情; and the achievement lists' batch confirm and report.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeLinksTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAs("020", "device-e006", "zhouba", "666666");
		MobilePages.main();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	/** Taps the links showing these texts, one page after another, from the dashboard; waits for the list opened. */
	private static void open(String... links) throws Exception {
		for (String text : links) PageHost.follow(text);
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("已全部加载")));
	}

	/** A9: each link opens its screen with the records; back returns to the page that holds it. */
	@Test
	public void dashboardLinksOpenTheDealAndAdjustmentScreens() throws Exception {
		Object[][] links = { { "成交审核", ContractAuditFragment.class }, { "销售记录", SalesRecordFragment.class },
				{ "合同与放款完善", ContractPaperFragment.class }, { "变更审批", AdjustAuditFragment.class },
				{ "变更记录", AdjustRecordFragment.class }, { "收佣申请", ReceptionVerifyListFragment.class },
				{ "业绩", "业绩确认", AchieveConfirmFragment.class }, { "业绩", "业绩上数", AchieveReportFragment.class },
				{ "军情", "变更业绩", "变更确认", ContractAdjustFragment.class }, { "军情", "变更业绩", "变更上数", AdjustReportFragment.class } };
		for (Object[] link : links) {
			String[] texts = Arrays.copyOf(link, link.length - 1, String[].class);
			open(texts);
			assertEquals(link[link.length - 1], MobilePages.current().getClass());
			assertTrue(MobilePages.screen(), MobilePages.screen().contains("HT-CT04") || MobilePages.screen().contains("阳光花园"));
			for (int i = 0; i < texts.length; i++) {
				MobilePages.current().back();
				MobilePages.settle();
			}
		}
	}

	/** 销控表 follows the project: under 海景名苑 (项目) it lists that estate's units, and a unit picked (with its agent) opens the deal form on it. */
	@Test
	public void theSalesTableListsTheProjectsOwnUnits() throws Exception {
		Screens.click(MobilePages.current().getView(), "项目", () -> "");
		PopupWindow popup = shadowOf((Application) App.getContext()).getLatestPopupWindow();
		AdapterView<?> projects = MobilePages.firstList(popup.getContentView());
		for (int i = 0; i < projects.getAdapter().getCount(); i++) {
			View row = projects.getAdapter().getView(i, null, projects);
			if (PageHost.texts(row).contains("海景名苑")) Screens.clickUp(row);
		}
		MobilePages.settle();
		PageHost.follow("销控表");
		// 8-0802's link is followed below; here the estate's other unit, and none of 阳光花园's (5-0501, 5-0502)
		String table = WebPages.served();
		assertTrue(table, table.contains(">8-0801<") && !table.contains("5-050"));
		PageHost.follow("8-0802");
		assertTrue(MobilePages.picker(), MobilePages.waitFor(() -> MobilePages.picker().contains("海景代理")));
		MobilePages.clickInMenu("海景代理");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("房号|海景名苑8-0802|")));
		assertEquals(DealReportFragment.class, MobilePages.current().getClass());
	}

	/** Picks state in the list's filter (the tab's pull-down, showing its name or the state picked) and waits for the list. */
	private static void filter(String shown, String state) {
		Screens.clickUp(MobilePages.find(MobilePages.current().getView(), shown));
		MobilePages.settle();
		assertTrue(Screens.pickRow(lastList(MobilePages.activity().getWindow().getDecorView()), state));
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("已全部加载")));
	}

	private static AdapterView<?> lastList(View v) {
		AdapterView<?> last = v instanceof AdapterView ? (AdapterView<?>) v : null;
		for (int i = 0; v instanceof ViewGroup && !(v instanceof AdapterView) && i < ((ViewGroup) v).getChildCount(); i++) {
			AdapterView<?> found = lastList(((ViewGroup) v).getChildAt(i));
			if (found != null) last = found;
		}
		return last;
	}

	private static void tap(int id) {
		MobilePages.activity().findViewById(id).performClick();
		MobilePages.settle();
	}

	/** The batch action: the button acts on none until some are picked (请先选择！), then with 全选 on all that allow it. */
	private static void batch(String button, String ask) {
		String label = ((TextView) MobilePages.activity().findViewById(R.id.titlebar_btn_other)).getText().toString();
		assertTrue(label, label.endsWith(button));
		ShadowToast.reset();
		tap(R.id.titlebar_btn_other);
		tap(R.id.titlebar_btn_other);
		// only the toasts since the taps (an earlier batch's refusal is not this one's); the list may toast its end
		// (数据已加载完毕！) after the refusal, so it need not be the latest
		assertTrue(MobilePages.toast(), ShadowToast.showedToast("请先选择！"));
		tap(R.id.titlebar_btn_other2);
		tap(R.id.titlebar_btn_other);
		assertTrue(MobilePages.dialog(), MobilePages.dialog().contains(ask));
		Screens.pressPositive(ShadowDialog.getLatestDialog());
		MobilePages.settle();
	}

	/** Whether the list now shows the one text and not the other. */
	private static boolean shows(String text, String not) {
		return MobilePages.waitFor(() -> MobilePages.screen().contains(text) && (not == null || !MobilePages.screen().contains(not)));
	}

	/** A6 成交业绩确认: of the audited deals, 陈先生's awaits confirmation; confirmed, it lists with 刘女士's. */
	@Test
	public void achieveConfirmConfirmsThePendingDealsInABatch() throws Exception {
		open("业绩", "业绩确认");
		filter("确认状态", "业绩待确认");
		assertTrue(MobilePages.screen(), shows("陈先生", "刘女士"));
		batch("确认", "是否批量确认？");
		filter("业绩待确认", "业绩已确认");
		assertTrue(MobilePages.screen(), shows("陈先生", null) && shows("刘女士", null));
	}

	/** A7 成交上数: both audited deals await report; only the confirmed one (刘女士's) is reported. */
	@Test
	public void achieveReportReportsTheConfirmedDeals() throws Exception {
		open("业绩", "业绩上数");
		filter("上数状态", "待上数");
		assertTrue(MobilePages.screen(), shows("陈先生", null) && shows("刘女士", null));
		batch("上数", "是否批量上数？");
		filter("待上数", "已上数");
		assertTrue(MobilePages.screen(), shows("刘女士", "陈先生"));
	}

	/** A7: 全选 selects only 刘女士's deal, not the first row (陈先生's, unconfirmed); pressed again, it clears the selection. */
	@Test
	public void achieveReportsSelectAllClearsOnTheSecondPress() throws Exception {
		open("业绩", "业绩上数");
		filter("上数状态", "待上数");
		assertTrue(MobilePages.screen(), shows("陈先生", null) && shows("刘女士", null));
		tap(R.id.titlebar_btn_other);
		tap(R.id.titlebar_btn_other2);
		tap(R.id.titlebar_btn_other2);
		ShadowToast.reset();
		tap(R.id.titlebar_btn_other);
		assertTrue(MobilePages.toast(), ShadowToast.showedToast("请先选择！"));
	}

	/** B5 变更业绩确认: of the audited adjustments (刘女士's two), the one of 12-12 awaits confirmation. */
	@Test
	public void adjustConfirmConfirmsThePendingAdjustmentsInABatch() throws Exception {
		open("军情", "变更业绩", "变更确认");
		filter("确认状态", "业绩待确认");
		assertTrue(MobilePages.screen(), shows("张三(2026-12-12)", "张三(2026-12-13)"));
		batch("确认", "是否批量确认？");
		filter("业绩待确认", "业绩已确认");
		assertTrue(MobilePages.screen(), shows("张三(2026-12-12)", null) && shows("张三(2026-12-13)", null));
	}

	/**
	 * A8 批量合同确认 from the dashboard's 合同与放款完善 (its link carries the batch rights): with 合同确认 否 it lists HT-CT02
	 * and confirms it in a batch; with 是 it lists both confirmed contracts, which a batch 反确认 takes back to 否.
	 */
	@Test
	public void contractPaperConfirmsAndUnconfirmsInABatch() throws Exception {
		open("合同与放款完善");
		filter("合同确认", "否");
		assertTrue(MobilePages.screen(), shows("HT-CT02", "HT-CT04"));
		batch("确认", "是否批量确认？");
		filter("否", "是");
		assertTrue(MobilePages.screen(), shows("HT-CT02|2600000|98|阳光花园5-0802|34000|合同已确认|", null) && shows("HT-CT04", null));
		batch("反确认", "是否批量反确认？");
		filter("是", "否");
		assertTrue(MobilePages.screen(), shows("HT-CT02|2600000|98|阳光花园5-0802|34000|合同未确认|", null)
				&& shows("HT-CT04|3150000|92|阳光花园2-0303|31500|合同未确认|", null));
	}

	/** B6 变更上数: both audited adjustments await report; only the confirmed one (12-13) is reported. */
	@Test
	public void adjustReportReportsTheConfirmedAdjustments() throws Exception {
		open("军情", "变更业绩", "变更上数");
		filter("上数状态", "待上数");
		assertTrue(MobilePages.screen(), shows("张三(2026-12-12)", null) && shows("张三(2026-12-13)", null));
		batch("上数", "是否批量上数？");
		filter("待上数", "已上数");
		assertTrue(MobilePages.screen(), shows("张三(2026-12-13)", "张三(2026-12-12)"));
	}
}
