package com.cyrotor.cces.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J28 my (private) customers and J29 public customers: the lists and the VIP action. */
@RunWith(RobolectricTestRunner.class)
public class CustomerListTest {
	private MobilePages.HostPage host;

	@Before
	public void setUp() throws Exception {
		StandInSession.logInAsAgent();
		host = MobilePages.start();
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	private static void tapAction(String text) {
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

	/** J28: the agent's own customers, visited ones first, the others under 未到访; 设置VIP is stored and the menu then offers 取消VIP. */
	@Test
	public void myCustomersAndTheVipAction() {
		host.to(MyCustomerFragment.class, null);
		String list = MobilePages.waitForText("刘女士");
		assertTrue(list, list.contains("我的客户"));
		assertFalse(list, list.contains("陈先生") || list.contains("黄先生"));
		MobilePages.click("未到访");
		list = MobilePages.waitForText("陈先生");
		assertFalse(list, list.contains("刘女士") || list.contains("黄先生"));

		tapAction("陈先生");
		MobilePages.clickInMenu("设置VIP");
		assertTrue(MobilePages.waitFor(() -> "1".equals(MobilePages.tableRow("customers", "CustomerID", "C01").optString("VIPDoType"))
				&& !MobilePages.picker().contains("设置VIP")));
		// the row's flag changes when the reply reaches the screen: reopen the menu until it has
		assertTrue(MobilePages.picker(), MobilePages.waitFor(() -> {
			tapAction("陈先生");
			if (MobilePages.picker().contains("取消VIP")) return true;
			MobilePages.clickInMenu("取    消");
			return false;
		}));
	}

	/** J29: the public customers tab lists only the public pool. */
	@Test
	public void publicCustomersListThePublicPool() {
		host.to(PublicCustomerFragment.class, null);
		String list = MobilePages.waitForText("黄先生");
		assertFalse(list, list.contains("陈先生") || list.contains("刘女士"));
		assertEquals(PublicCustomerFragment.class, MobilePages.current().getClass());
	}
}
