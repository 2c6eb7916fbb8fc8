package com.cyrotor.cces.mobile.referral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyrotor.cces.App;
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

/** Follow-up, task and reservation jobs J20-J23. */
@RunWith(RobolectricTestRunner.class)
public class FollowTaskReserveTest {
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

	static List<DataNode> follows() {
		return Pages.rows(App.sessionManager.getCustomerFollowInfo("{}", App.buildUserParams()));
	}

	static DataNode row(List<DataNode> rows, String key, String id) {
		for (DataNode r : rows) {
			if (id.equals(r.getRawValue(key))) return r;
		}
		return null;
	}

	/** J20: following up a customer chosen on 客户跟进 (the link of the agent's 我的 page): result and content are required; the follow-up is stored for the customer. */
	@Test
	public void followUpIsStored() throws Exception {
		Pages.link("menuturn://Type/CustomerFollow");
		Pages.waitForText("陈先生");
		Pages.clickRow(Pages.rowWith("陈先生"), 0);
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof FollowUpPage);
		assertTrue(Pages.screen(), Pages.screen().contains("跟进") && Pages.screen().contains("陈先生"));
		int before = follows().size();
		Pages.click("保存");
		assertTrue(Pages.current() instanceof FollowUpPage);
		assertTrue(Pages.picker(), Pages.choose("请选择", "有意向"));
		Pages.firstEdit().setText("电话沟通，约周末看房");
		Pages.click("保存");
		assertTrue(Pages.waitFor(() -> follows().size() == before + 1));
		DataNode saved = follows().get(before);
		assertEquals("C01", saved.getRawValue("CustomerID"));
		assertEquals("电话沟通，约周末看房", saved.getRawValue("FollowGoal"));
	}

	/** J21: follow records list the agent's follow-ups; a row opens the follow detail, which loads it; 跟进明细 (the link of his 我的 page) lists the estate's. */
	@Test
	public void followRecordOpensDetail() throws Exception {
		host.to(FollowRecordFragment.class, null);
		Pages.waitForText("陈先生");
		Pages.clickRow(Pages.rowWith("陈先生"), 0);
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof FollowDetailFragment);
		String shown = Pages.waitForText("意向三房");
		assertTrue(shown, shown.contains("陈先生"));

		Pages.link("menuturn://Type/FollowList");
		shown = Pages.waitForText("刘女士");
		assertTrue(shown, shown.contains("跟进明细") && shown.contains("陈先生"));
	}

	/** J22: the task list shows the agent's tasks; cancelling one needs a reason and marks it cancelled; 任务明细 (the link of his 我的 page) lists the estate's. */
	@Test
	public void taskCancelNeedsReason() throws Exception {
		MenuOptions.openOption(host, MenuOptions.optionRegistry.get("任务"));
		String shown = Pages.waitForText("陈先生");
		DataNode task = row(Pages.rows(App.sessionManager.getTaskInfo("{}", App.buildUserParams())), "TaskID", "T01");
		host.toFragment(CancelTaskFragment.class, task);
		Pages.settle();
		assertTrue(Pages.screen(), Pages.screen().contains("取消任务") && Pages.screen().contains("陈先生"));
		Pages.click("确认");
		assertEquals("0", row(Pages.rows(App.sessionManager.getTaskInfo("{}", App.buildUserParams())), "TaskID", "T01").getRawValue("State"));
		Pages.firstEdit().setText("客户已成交");
		Pages.click("确认");
		assertTrue(shown, Pages.waitFor(() -> "2".equals(row(Pages.rows(App.sessionManager.getTaskInfo("{}", App.buildUserParams())), "TaskID", "T01").getRawValue("State"))));

		Pages.link("menuturn://Type/TaskDetail");
		shown = Pages.waitForText("刘女士");
		assertTrue(shown, shown.contains("任务明细") && shown.contains("陈先生"));
	}

	/**
	 * J23: from the records, completing a reservation needs a note, which is stored; the reservation list (预约明细, the
	 * link of the agent's 我的 page) opens a reservation's detail, where its creator at its estate gets the action
	 * button (the estate comparison).
	 */
	@Test
	public void reservationDetailAndCompletion() throws Exception {
		host.to(ReserveRecordFragment.class, null);
		Pages.waitForText("刘女士");
		Pages.clickRow(Pages.rowWith("刘女士"), com.cyrotor.cces.R.id.inner_img_2);
		assertTrue(Pages.picker(), Pages.pick("完成"));
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof ReserveCompleteFragment);
		Pages.click("确认");
		assertTrue(Pages.current() instanceof ReserveCompleteFragment);
		Pages.firstEdit().setText("已带看");
		Pages.click("确认");
		assertTrue(Pages.waitFor(() -> "已带看".equals(row(Pages.rows(App.sessionManager.getReserveDetails("{}", App.buildUserParams())), "ReserveID", "RS01").getRawValue("ComplateNote"))));
		assertEquals("completed", "2", row(Pages.rows(App.sessionManager.getReserveDetails("{}", App.buildUserParams())), "ReserveID", "RS01").getRawValue("Status"));

		Pages.link("menuturn://Type/ReserveList");
		Pages.waitForText("刘女士");
		Pages.clickRow(Pages.rowWith("陈先生"), 0);
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof ReserveDetailPage);
		String shown = Pages.waitForText("预约看房");
		assertTrue(shown, shown.contains("陈先生") && shown.contains("操作"));
	}

	/** J23 reserve: the reservation page gets the customer (backup _Data); a time not after now is refused, a later one is stored. */
	@Test
	public void reservationTimeMustBeLater() {
		MenuOptions.openOption(host, MenuOptions.optionRegistry.get("客户预约"));
		Pages.waitForText("陈先生");
		host.toReserveFragment(new DataHolder(), ReferralTest.customer("C01"));
		Pages.settle();
		assertTrue(Pages.current().getClass().getSimpleName(), Pages.current() instanceof ReserveEditFragment);
		assertTrue(Pages.screen(), Pages.screen().contains("陈先生"));
		Pages.field("预约类型").setText("来访");
		android.widget.TextView date = Pages.field("预约时间");
		android.view.ViewGroup pair = (android.view.ViewGroup) date.getParent();
		android.widget.TextView time = (android.widget.TextView) pair.getChildAt(pair.getChildCount() > 2 ? 2 : 1);
		date.setText("2000-01-01");
		time.setText("10:00");
		int before = Pages.rows(App.sessionManager.getReserveDetails("{}", App.buildUserParams())).size();
		Pages.click("保存");
		assertEquals("预约时间不能小于当前时间！", Pages.toast());
		date.setText("2099-01-01");
		Pages.click("保存");
		assertTrue(Pages.waitFor(() -> Pages.rows(App.sessionManager.getReserveDetails("{}", App.buildUserParams())).size() == before + 1));
		DataNode saved = Pages.rows(App.sessionManager.getReserveDetails("{}", App.buildUserParams())).get(before);
		assertEquals("C01", saved.getRawValue("CustomerID"));
		assertEquals("1", saved.getRawValue("ReserveFlag"));
		// the new reservation is pending: its row offers 完成 and 取消, and 取消 cancels it
		assertTrue(Pages.waitFor(() -> !(Pages.current() instanceof ReserveEditFragment)));
		((com.cyrotor.cces.mobile.MobileBaseFragment) Pages.current()).to(ReserveRecordFragment.class, null);
		Pages.waitForText("2099-01-01");
		Pages.clickRow(Pages.rowWith("2099-01-01"), com.cyrotor.cces.R.id.inner_img_2);
		assertTrue(Pages.picker(), Pages.picker().contains("完成") && Pages.pick("取消"));
		Pages.firstEdit().setText("客户改期");
		Pages.click("确认");
		String id = saved.getRawValue("ReserveID");
		assertTrue(Pages.waitFor(() -> "0".equals(row(Pages.rows(App.sessionManager.getReserveDetails("{}", App.buildUserParams())), "ReserveID", id).getRawValue("Status"))));
	}

	/** J22 new task: a task for the customers chosen on the caller is stored; the caller's choice is cleared and it is told to reload. */
	@Test
	public void newTaskIsStoredAndCallerReloads() {
		java.util.List<DataNode> chosen = new java.util.ArrayList<>();
		chosen.add(ReferralTest.customer("C02"));
		DataHolder holder = new DataHolder();
		holder.setData(host.getMyData().getData());
		holder.putList("LItem", chosen);
		host.to(NewTask.class, holder);
		Pages.settle();
		assertTrue(Pages.screen(), Pages.screen().contains("新增任务") && Pages.screen().contains("刘女士"));
		int before = Pages.rows(App.sessionManager.getTaskInfo("{}", App.buildUserParams())).size();
		Pages.click("保存");
		assertTrue(Pages.waitFor(() -> Pages.rows(App.sessionManager.getTaskInfo("{}", App.buildUserParams())).size() == before + 1));
		DataNode task = Pages.rows(App.sessionManager.getTaskInfo("{}", App.buildUserParams())).get(before);
		assertEquals("C02", task.getRawValue("CustomerID"));
		assertTrue(Pages.waitFor(() -> Pages.current() == host));
		assertEquals(null, host.getMyData().getList("LItem"));
		assertEquals("1", host.getMyData().getString("_CanSearch"));
	}
}
