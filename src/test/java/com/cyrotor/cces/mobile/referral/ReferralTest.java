package com.cyrotor.cces.mobile.referral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** Referral jobs J1-J10: choosing a customer, referring, the lists, confirm/accept/refuse, records, detail, upkeep. */
@RunWith(RobolectricTestRunner.class)
public class ReferralTest {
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
		for (DataNode c : App.sessionManager.getMyCustomerInfo("{}", App.buildUserParams()).getRows()) {
			if (id.equals(c.getRawValue("CustomerID"))) return c;
		}
		throw new AssertionError("no customer " + id);
	}

	static List<DataNode> referrals() {
		return App.sessionManager.getCustomerReferraInfo("{}", App.buildUserParams()).getRows();
	}

	/** J1: the menu tile lists the agent's own customers at his estate. */
	@Test
	public void chooseCustomerListsOwnCustomers() {
		MenuOptions.openOption(host, MenuOptions.optionRegistry.get("客户转介"));
		String shown = Pages.waitForText("陈先生");
		assertTrue(Pages.current() instanceof ReferralSelectFragment);
		assertTrue(shown, shown.contains("请选择客户转介"));
		assertTrue(shown, shown.contains("刘女士"));
		assertFalse("a public customer of nobody is not his", shown.contains("黄先生"));
	}

	/** J2: refer a customer to another estate: the receiver picked on the select page is sent and stored. */
	@Test
	public void referCustomerToAnotherEstate() {
		host.toReferralFragment(new DataHolder(), customer("C01"));
		Pages.settle();
		assertTrue(Pages.screen(), Pages.screen().contains("陈先生"));
		Pages.click("保存");
		assertEquals("请先选择接收项目！", Pages.toast());

		Pages.click("接收列表");
		assertTrue(Pages.current() instanceof ReferralSelectPage);
		Pages.waitFor(() -> Pages.screen().contains("请选择项目"));
		Pages.click("请选择项目");
		assertTrue(Pages.picker(), Pages.pick("海景名苑"));
		Pages.click("确定");
		assertTrue(Pages.current() instanceof ReferralAddPage);
		assertTrue(Pages.screen(), Pages.screen().contains("海景名苑"));

		int before = referrals().size();
		Pages.click("保存");
		assertTrue(Pages.waitFor(() -> referrals().size() == before + 1));
		DataNode sent = referrals().get(before);
		assertEquals("C01", sent.getRawValue("CustomerID_Apply"));
		assertEquals("ES01", sent.getRawValue("ApplyEstateID"));
		assertEquals("ES02", sent.getChildren("AcceptInfoItem").get(0).getRawValue("AcceptEstateID"));
	}
}
