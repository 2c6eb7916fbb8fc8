package com.cyrotor.cces.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J25 账号审核: the account list, the pending account's menu, the reject/disable page and what the server then holds. */
@RunWith(RobolectricTestRunner.class)
public class AccountAuditTest {

	@Before
	public void setUp() throws Exception {
		StandInSession.logInAsAgent();
		// the agent reaches 账号审核 by its link on his 我的 page
		MobilePages.link("menuturn://Type/AccountAudit");
		MobilePages.waitForText("王五");
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	static DataNode account(String empId) {
		for (DataNode a : MobilePages.rows(App.sessionManager.getSjEmployee("{}", App.buildUserParams()))) {
			if (empId.equals(a.getRawValue("EmpID"))) return a;
		}
		throw new AssertionError("no account " + empId);
	}

	/** Taps the action button of the list row that shows text. */
	static void tapAction(String text) {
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

	/** J25: a pending account rejected with a reason: the reason is required, then the server and the row say rejected. */
	@Test
	public void rejectAPendingAccountWithAReason() {
		assertTrue(MobilePages.current() instanceof AccountAuditListFragment);
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("待审核"));
		tapAction("王五");
		MobilePages.clickInMenu("拒绝");
		assertTrue(MobilePages.current() instanceof AccountAuditActionFragment);
		String page = MobilePages.screen();
		assertTrue(page, page.contains("拒绝审核") && page.contains("wangwu") && page.contains("拒绝原因"));

		MobilePages.click("拒绝");
		assertTrue(MobilePages.current() instanceof AccountAuditActionFragment);
		assertEquals("2", account("E003").getRawValue("EmpAuditStatus"));

		MobilePages.type("请填写原因", "资料不全");
		MobilePages.click("拒绝");
		assertTrue(MobilePages.waitFor(() -> MobilePages.current() instanceof AccountAuditListFragment));
		DataNode stored = account("E003");
		assertEquals("4", stored.getRawValue("EmpAuditStatus"));
		assertEquals("资料不全", stored.getRawValue("CheckReason"));
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("已拒绝"));
	}

	/** The status picks the action: an enabled account opens the disable page, after which its log-in is refused as disabled; a pending one is enabled from its menu. */
	@Test
	public void theAccountStatusPicksTheAction() {
		tapAction("李四");
		assertTrue(MobilePages.current() instanceof AccountAuditActionFragment);
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("禁用账号") && MobilePages.screen().contains("lisi"));
		MobilePages.type("请填写原因", "离职");
		MobilePages.click("禁用");
		assertTrue(MobilePages.waitFor(() -> "3".equals(account("E002").getRawValue("EmpAuditStatus"))));
		assertEquals("账号已禁用，请联系管理员！", StandInSession.logIn("lisi", "654321").getMessage());

		MobilePages.waitFor(() -> MobilePages.current() instanceof AccountAuditListFragment);
		tapAction("王五");
		MobilePages.clickInMenu("启用");
		MobilePages.clickInDialog("确定");
		assertTrue(MobilePages.waitFor(() -> "0".equals(account("E003").getRawValue("EmpAuditStatus"))));
	}
}
