package com.cyrotor.cces.mobile.referral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.WebPages;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.mobile.notmix.MyWebFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Bookings, estate audit, workflow, commissions, reports, the search screen and deal details: jobs J24-J30. */
@RunWith(RobolectricTestRunner.class)
public class WorkTest {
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

	/** J24: the booking list (认筹客户, the link of the agent's 我的 page) shows the bookings; a row opens that booking's own detail. */
	@Test
	public void bookingListOpensDetail() throws Exception {
		Pages.link("menuturn://Type/BookingManage");
		String shown = Pages.waitForText("刘女士");
		assertTrue(shown, shown.contains("认筹客户") && shown.contains("阳光花园3-1201") && shown.contains("20000") && shown.contains("阳光花园2-0802"));
		Pages.clickRow(Pages.rowWith("陈先生"), 0);
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof AuditDetailFragment);
		String detail = Pages.waitForText("客户信息");
		assertTrue(detail, detail.contains("认筹详情") && detail.contains("陈先生|") && detail.contains("阳光花园2-0802|") && detail.contains("30000|")
				&& !detail.contains("刘女士"));
		Pages.click("返回");
		Pages.waitForText("认筹客户");
		Pages.clickRow(Pages.rowWith("刘女士"), 0);
		detail = Pages.waitForText("客户信息");
		assertTrue(detail, detail.contains("刘女士|") && detail.contains("阳光花园3-1201|") && detail.contains("20000|") && !detail.contains("陈先生"));
	}

	/**
	 * J25: estate audit (我的 → 项目审核) lists each estate with its department, author, state and date, and a row opens
	 * its page; a pending estate can be returned, the reason is required and reaches the server, and the row says so.
	 */
	@Test
	public void estateAuditReturnNeedsReason() {
		Pages.mine("项目审核");
		String shown = Pages.waitForText("海景名苑");
		assertTrue(shown, shown.contains("项目立项审核") && shown.contains("广州公司/营销二部　周八|待审核|2026-12-08")
				&& shown.contains("广州公司/营销一部　张三|已审核|2026-11-20"));
		Pages.clickRow(Pages.rowWith("海景名苑"), 0);
		assertTrue(Pages.current() instanceof WebViewFragment);
		assertEquals("http://apphub.example/gzweb/EstateAudit.aspx?EstateID=ES02", WebPages.loaded());
		Pages.click("返回");
		Pages.clickRow(Pages.rowWith("海景名苑"), R.id.inner_img_2);
		assertTrue(Pages.picker(), Pages.pick("退回"));
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof EstateReturnFragment);
		assertTrue(Pages.screen(), Pages.screen().contains("项目立项退回"));
		Pages.click("确认");
		assertTrue(Pages.current() instanceof EstateReturnFragment);
		Pages.firstEdit().setText("资料不全");
		Pages.click("确认");
		assertTrue(Pages.waitFor(() -> Pages.current() instanceof EstateCheckFragment));
		DataNode es02 = null;
		for (DataNode e : Pages.rows(App.sessionManager.getEstateCheckList("{}", App.buildUserParams()))) {
			if ("ES02".equals(e.getRawValue("EstateID"))) es02 = e;
		}
		assertEquals("资料不全", es02.getRawValue("ReturnReason"));
		assertEquals("2", es02.getRawValue("OperType"));
		assertTrue(Pages.screen(), Pages.waitFor(() -> Pages.screen().contains("周八|已退回|")));
	}

	/** 项目审核: a row's page (the estate's Url, EstateAudit.aspx) shows that estate; its 返回 (toback://) goes back to the list. */
	@Test
	public void estateAuditPageShowsTheEstateAndGoesBack() throws Exception {
		Pages.mine("项目审核");
		Pages.waitForText("海景名苑");
		for (String[] estate : new String[][] { { "阳光花园", "阳光花园 天河路1号 已审核" }, { "海景名苑", "海景名苑 滨江路8号 待审核" } }) {
			Pages.clickRow(Pages.rowWith(estate[0]), 0);
			assertTrue(Pages.current() instanceof WebViewFragment);
			assertTrue(WebPages.served(), WebPages.served().contains(estate[1]));
			WebPages.tap("toback://");
			assertTrue(Pages.waitFor(() -> Pages.current() instanceof EstateCheckFragment));
		}
	}

	/**
	 * J26 (我的 → 经办事项, 待办事项): handled items list the finished work and a row's icon opens its approval records;
	 * to-do items list the open work and a row opens its bill with the item's values, which needs a result before it
	 * is submitted and leaves the to-do list; the approval is then among the handled items, and its icon opens its
	 * record (the activity, the approver, the result and the comment).
	 */
	@Test
	public void worklistsShowOpenAndHandledWork() {
		Pages.mine("经办事项");
		String shown = Pages.waitForText("佣金申请：CM01");
		assertTrue(shown, shown.contains("经办事项") && shown.contains("已审批"));
		assertFalse(shown, shown.contains("成交审核：3-1201"));
		Pages.clickRow(Pages.rowWith("佣金申请：CM01"), R.id.inner_img_2);
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof ApprovalRecordPage);
		shown = Pages.waitForText("财务审批");
		assertTrue(shown, shown.contains("部门经理审批") && shown.contains("资料齐全") && shown.contains("周八") && shown.contains("核对无误"));

		Pages.mine("待办事项");
		shown = Pages.waitForText("成交审核：3-1201");
		assertTrue(shown, shown.contains("追佣：HT-CT02") && !shown.contains("佣金申请：CM01"));
		Pages.clickRow(Pages.rowWith("成交审核：3-1201"), 0);
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof DestroyBillPage);
		shown = Pages.waitForText("部门经理审批");
		assertTrue(shown, shown.contains("成交审核：3-1201") && shown.contains("2026-12-09"));
		Pages.click("提交");
		assertEquals("审批结果有误！", Pages.toast());
		Pages.click("同意");
		Pages.firstEdit().setText("价格已核实");
		Pages.click("提交");
		assertTrue(Pages.screen(), Pages.waitFor(() -> Pages.current() instanceof TodoWorklistFragment && !Pages.screen().contains("成交审核：3-1201")));

		Pages.mine("经办事项");
		Pages.waitForText("成交审核：3-1201");
		Pages.clickRow(Pages.rowWith("成交审核：3-1201"), R.id.inner_img_2);
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof ApprovalRecordPage);
		shown = Pages.waitForText("价格已核实");
		assertTrue(shown, shown.contains("部门经理审批|") && shown.contains("张三|") && shown.contains("同意|") && !shown.contains("核对无误"));
	}

	/**
	 * J27: the commission list shows the received commissions under the totals of the rows it lists; its search page
	 * searches a contract number, which narrows the list and its totals.
	 */
	@Test
	public void commissionListAndSearch() throws Exception {
		Pages.link("menuturn://Type/DevCommissionSearch");
		assertTrue(Pages.screen(), Pages.waitFor(() -> Pages.screen().contains("成交单数|2|应结佣金/万|4.4|已结佣金/万|2|未结佣金/万|2.4|")));
		Pages.view(R.id.titlebar_title).performClick();
		Pages.settle();
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof CommissionSearchFragment);
		Pages.firstEdit().setText("CT01");
		Pages.click("搜索");
		assertTrue(Pages.screen(), Pages.waitFor(() -> Pages.screen().contains("成交单数|1|应结佣金/万|1.8|已结佣金/万|0|未结佣金/万|1.8|")));
		Pages.clickRow(Pages.rowWith("HT-CT01"), 0);
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof MyWebFragment);
		assertEquals("http://apphub.example/gzweb/CommissionDetail.aspx?CommID=CM02", WebPages.loaded());
	}

	/** J28: the report list loads the report menus from the server and shows the open group's reports. */
	@Test
	public void reportListLoadsMenus() {
		MenuOptions.openOption(host, MenuOptions.optionRegistry.get("报表"));
		String shown = Pages.waitForText("销售日报");
		assertTrue(shown, shown.contains("销售报表"));
	}

	/**
	 * J29: the filter screen opened from a list shows that list's date sections and a keyword bar; searching a
	 * name sends the list back with the condition applied.
	 */
	@Test
	public void searchScreenShowsSectionsAndFilters() {
		MenuOptions.openOption(host, MenuOptions.optionRegistry.get("转介确认"));
		Pages.waitForText("周先生");
		Pages.click("筛选");
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof SearchFragment);
		String shown = Pages.screen();
		assertTrue(shown, shown.contains("搜索"));
		assertTrue("the list's date sections are offered: " + shown, shown.contains("确认日期") && shown.contains("来访确认日期"));
		Pages.firstEdit().setText("不存在的客户");
		Pages.click("搜索");
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof ReferralConfirmFragment);
		assertTrue(Pages.waitFor(() -> !Pages.screen().contains("周先生")));
	}

	/** J30: the deal details open from the menu tile "成交明细" and list the deals. */
	@Test
	public void dealDetailsOpenFromMenu() {
		MenuOptions.openOption(host, MenuOptions.optionRegistry.get("成交明细"));
		Pages.settle();
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof DealDetailFragment);
		String shown = Pages.waitForText("刘女士");
		assertTrue(shown, shown.contains("成交明细"));
		assertTrue(shown, shown.contains("HT-CT01"));
	}

	/** J29 rule: an all-digit keyword searches the phone number, any other keyword the customer name. */
	@Test
	public void searchKeywordDigitsMatchPhone() {
		MenuOptions.openOption(host, MenuOptions.optionRegistry.get("转介确认"));
		Pages.waitForText("周先生");
		Pages.click("筛选");
		Pages.firstEdit().setText("13900000004");
		Pages.click("搜索");
		assertTrue(Pages.waitForText("周先生"), Pages.screen().contains("周先生"));
		Pages.click("筛选");
		EditText keyword = Pages.firstEdit();
		keyword.setText("周先生");
		Pages.click("搜索");
		assertTrue(Pages.waitForText("周先生"), Pages.screen().contains("周先生"));
	}

	/** J26 追佣: the to-do 追佣 item opens its form with the item's values; its result is required, then it is submitted and the item is handled. */
	@Test
	public void commissionChaseFormNeedsAResult() {
		Pages.mine("待办事项");
		Pages.waitForText("追佣：HT-CT02");
		Pages.clickRow(Pages.rowWith("追佣：HT-CT02"), 0);
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof CommissionFormFragment);
		String shown = Pages.waitForText("NU03");
		assertTrue(shown, shown.contains("HT-CT02") && shown.contains("6000"));
		Pages.click("提交");
		assertEquals("审批结果有误！", Pages.toast());
		Pages.click("同意");
		Pages.click("提交");
		assertTrue(Pages.screen(), Pages.waitFor(() -> Pages.current() instanceof TodoWorklistFragment && !Pages.screen().contains("追佣：HT-CT02")));
		Pages.mine("经办事项");
		assertTrue(Pages.waitForText("追佣：HT-CT02"), Pages.screen().contains("追佣：HT-CT02"));
	}

	/**
	 * 追佣's items are those of its 追佣单 (NU03): 删除 needs a checked item, then deletes it; the form opened again
	 * lists the other item only. The delete's request naming no item (no checked row with its 编号) deletes nothing.
	 */
	@Test
	public void commissionChaseItemIsDeleted() {
		Pages.mine("待办事项");
		Pages.waitForText("追佣：HT-CT02");
		Pages.clickRow(Pages.rowWith("追佣：HT-CT02"), 0);
		String shown = Pages.waitForText("代理费");
		assertTrue(shown, shown.contains("张三|代理费|4000|") && shown.contains("周八|奖励|2000|"));
		tapIconBeside("追佣明细");
		assertEquals("请选择要操作的数据！", Pages.toast());
		DataNode none = new DataNode();
		none.putValue("NUCIID", "NU03");
		none.putChildren("Item", new ArrayList<DataNode>());
		assertEquals("记录不存在", App.sessionManager.modifyUrgentApprovalInfo(none.toJsonString(), App.buildUserParams()).getMessage());
		View cell = Pages.find(Pages.current().getView(), "周八");
		((ViewGroup) cell.getParent()).getChildAt(0).performClick();
		tapIconBeside("追佣明细");
		assertTrue(Pages.dialog(), Pages.dialog().contains("是否确认删除？"));
		Pages.clickInDialog("确定");
		assertTrue(Pages.screen(), Pages.waitFor(() -> !Pages.screen().contains("周八")));

		Pages.click("返回");
		Pages.clickInDialog("确定");
		Pages.waitFor(() -> Pages.current() instanceof TodoWorklistFragment);
		Pages.clickRow(Pages.rowWith("追佣：HT-CT02"), 0);
		shown = Pages.waitForText("代理费");
		assertTrue(shown, shown.contains("张三|代理费|4000|") && !shown.contains("周八"));
	}

	/** Taps the icon of the form's section titled title. */
	private static void tapIconBeside(String title) {
		View shown = Pages.find(Pages.current().getView(), title);
		ViewGroup row = (ViewGroup) shown.getParent();
		row.getChildAt(row.indexOfChild(shown) + 1).performClick();
		Pages.settle();
	}
}
