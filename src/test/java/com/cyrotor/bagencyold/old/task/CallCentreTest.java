package com.cyrotor.bagencyold.old.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.AdapterView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.mobile.MainHomeFragment;
import com.cyrotor.cces.mobile.MobilePages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J19-J21: the customer centre's call tasks, opened from the main home's option grid ("客户中心"). */
@RunWith(RobolectricTestRunner.class)
public class CallCentreTest {

	@Before
	public void logIn() throws Exception {
		// zhangsan's company has the customer centre open (systemItem.IsOpenCustomerCenter), which gives the home its tile
		StandInSession.logInAsAgent();
		App.estateList = null;
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	static void openTaskList() {
		MobilePages.main();
		openTaskListFromHome();
	}

	/** Taps the 客户中心 tile of the main screen's home tab. */
	private static void openTaskListFromHome() {
		MobilePages.tab("首页");
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof MainHomeFragment);
		AdapterView<?> grid = MobilePages.firstList(MobilePages.current().getView());
		int at = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if ("客户中心".equals(((com.cyrotor.cces.data.MenuOptions.MenuOption) grid.getAdapter().getItem(i)).title)) at = i;
		}
		assertTrue("no 客户中心 tile: " + MobilePages.screen(), at >= 0);
		grid.performItemClick(grid.getAdapter().getView(at, null, grid), at, at);
		assertTrue(MobilePages.screen(), OldPages.waitForPage(CallTaskListFragment.class, "陈先生"));
	}

	/** J19: the home tile opens 洗客任务 with the employee's tasks from CallTask/ReadList. */
	@Test
	public void homeTileOpensTheCallTaskList() {
		openTaskList();
		String screen = MobilePages.screen();
		assertTrue(screen, screen.contains("洗客任务") && screen.contains("张三") && screen.contains("2026-12-20"));
		assertTrue(screen, screen.contains("回访任务") && screen.contains("回访时间："));
		assertTrue(screen, screen.contains("领取任务"));
	}

	/** J19: the condition bar (menus of the list reply) filters by task type; 更多 opens the field search, whose 搜索 reloads the list with it. */
	@Test
	public void conditionBarAndFieldSearchFilterTheList() {
		openTaskList();
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("任务类型") && MobilePages.screen().contains("更多"));
		OldPages.tap("任务类型");
		assertTrue(OldPages.pickInPage("新客任务"));
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> !MobilePages.screen().contains("陈先生")));
		OldPages.tap("新客任务");
		assertTrue(OldPages.pickInPage("回访任务"));
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("陈先生")));

		OldPages.tap("更多");
		assertTrue(MobilePages.screen(), OldPages.waitForPage(ReferralDetailFragment.class, "客户姓名"));
		assertTrue(MobilePages.screen().contains("CALL客任务搜索"));
		OldPages.field("客户姓名").setText("林女士");
		OldPages.tap("搜索");
		assertTrue(MobilePages.screen(), OldPages.waitForPage(CallTaskListFragment.class, "洗客任务"));
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> !MobilePages.screen().contains("陈先生")));
	}

	/** Taps the task of 陈先生; zhangsan's answering seat makes the list ask the dial method first. */
	static void openChen() {
		OldPages.tap("陈先生");
		if (MobilePages.picker().contains("请选择拨号方式")) MobilePages.clickInMenu("手动拨号");
		assertTrue(MobilePages.screen(), OldPages.waitForPage(CallProcessFragment.class, "通话结果"));
	}

	/** J20: tapping a task loads its process form; saving stores it and returns to the list. */
	@Test
	public void processingATaskSavesTheFormAndReturns() {
		openTaskList();
		openChen();
		assertTrue(MobilePages.screen().contains("洗客处理"));
		OldPages.field("通话结果").setText("客户有意向");
		OldPages.tap("下一个");
		assertTrue(MobilePages.screen(), OldPages.waitForPage(CallTaskListFragment.class, "陈先生"));
		assertEquals("保存成功", MobilePages.toast());

		openChen();
		assertEquals("客户有意向", OldPages.field("通话结果").getText().toString());
		// the empty 下次回访 was sent empty, not as the text null
		assertFalse(MobilePages.screen(), MobilePages.screen().contains("null"));
	}

	/** J21: 领取任务 opens the claim form (CallTask/GetLayoutOfPickup); a claimed task joins the employee's list on return. */
	@Test
	public void claimingATaskAddsItToTheList() {
		openTaskList();
		assertFalse(MobilePages.screen().contains("林女士"));
		OldPages.tap("领取任务");
		assertTrue(MobilePages.screen(), OldPages.waitForPage(TaskClaimFragment.class, "领取任务编号"));
		assertTrue(MobilePages.screen().contains("任务领取"));
		OldPages.field("领取任务编号").setText("CT2");
		OldPages.tap("领取");
		assertTrue(MobilePages.screen(), OldPages.waitForPage(CallTaskListFragment.class, "林女士"));
		assertEquals("操作成功", MobilePages.toast());
	}

	/** J20: with the answering seat his log-in gives (his default 坐席号码) the dial method is asked once (stored), and the dial bar calls the customer and hangs up through the customer centre. */
	@Test
	public void withASeatTheDialBarCallsAndHangsUp() {
		openTaskList();
		OldPages.tap("陈先生");
		assertTrue(MobilePages.picker(), MobilePages.picker().contains("请选择拨号方式"));
		MobilePages.clickInMenu("手动拨号");
		assertTrue(com.cyrotor.bagencyold.old.api.Prefs.System.getBoolean3(App.getContext(), "FlagChoiceDialMethod"));
		assertFalse(com.cyrotor.bagencyold.old.api.Prefs.System.getBoolean3(App.getContext(), "FlagAutoDial"));
		assertTrue(MobilePages.screen(), OldPages.waitForPage(CallProcessFragment.class, "拨号"));

		OldPages.tap("拨号");
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("挂断|正在发起呼叫...") || MobilePages.screen().contains("正在发起呼叫...|挂断"));
		final CallProcessFragment page = (CallProcessFragment) MobilePages.current();
		assertTrue(MobilePages.waitFor(() -> fieldOf(page) != null));
		OldPages.tap("挂断");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("拨号") && !MobilePages.screen().contains("挂断")));
	}

	/** J20: hanging up while the dial request is still pending, before a call id came back, puts the dial label back. */
	@Test
	public void hangingUpBeforeTheCallIdComesRestoresTheDialLabel() throws Exception {
		openTaskList();
		openChen();
		android.view.View bar = barOf((CallProcessFragment) MobilePages.current()).getView();
		android.widget.TextView button = bar.findViewById(com.cyrotor.cces.R.id.btn_dial);
		button.performClick();
		assertEquals("挂断", button.getText().toString());
		button.performClick();
		assertEquals("拨号", button.getText().toString());
		assertEquals("", ((android.widget.TextView) bar.findViewById(com.cyrotor.cces.R.id.dial_desc)).getText().toString());
	}

	/** J20: with auto dial on, a new target during a call hangs up the old call and dials anew; the old call's hang-up leaves the new call's 挂断 label. */
	@Test
	public void aNewTargetDuringACallKeepsTheNewCall() throws Exception {
		openTaskList();
		openChen();
		com.cyrotor.bagencyold.old.dial.DialPanel bar = barOf((CallProcessFragment) MobilePages.current());
		android.widget.TextView button = bar.getView().findViewById(com.cyrotor.cces.R.id.btn_dial);
		button.performClick();
		assertTrue(MobilePages.waitFor(() -> bar.getCallId() != null));
		com.cyrotor.bagencyold.old.api.Prefs.System.putBoolean3(App.getContext(), "FlagAutoDial", true);
		bar.setTargetJson("[{\"RefTable\":\"Customer\",\"RefID\":\"CU1\",\"RowID\":\"1\",\"Code\":\"13900000001\"}]");
		assertTrue(MobilePages.waitFor(() -> bar.getCallId() != null));
		MobilePages.settle();
		assertEquals("挂断", button.getText().toString());
		button.performClick();
	}

	private static com.cyrotor.bagencyold.old.dial.DialPanel barOf(CallProcessFragment page) throws Exception {
		java.lang.reflect.Field f = CallProcessFragment.class.getDeclaredField("dialBar");
		f.setAccessible(true);
		return (com.cyrotor.bagencyold.old.dial.DialPanel) f.get(page);
	}

	private static String fieldOf(CallProcessFragment page) throws Exception {
		return barOf(page).getCallId();
	}
}
