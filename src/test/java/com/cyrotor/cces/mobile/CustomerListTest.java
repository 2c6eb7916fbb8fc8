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
		assertTrue(MobilePages.waitFor(() -> !MobilePages.picker().contains("设置VIP")));
		// opened again, the list reads the flag back from the server
		MobilePages.start().to(MyCustomerFragment.class, null);
		MobilePages.waitForText("刘女士");
		MobilePages.click("未到访");
		MobilePages.waitForText("陈先生");
		tapAction("陈先生");
		assertTrue(MobilePages.picker(), MobilePages.picker().contains("取消VIP") && !MobilePages.picker().contains("设置VIP"));
	}

	/** J29: the 公客 tab of an agent allowed to browse the pool (BrowsePublicCustomer) lists the public customers only. */
	@Test
	public void publicCustomersListThePublicPool() {
		MobilePages.main();
		MobilePages.tab("公客");
		assertEquals(PublicCustomerFragment.class, MobilePages.current().getClass());
		String list = MobilePages.waitForText("黄先生");
		assertTrue(list, list.contains("黄先生|") && list.contains("A类|200万|") && list.contains("76㎡|两房|"));
		assertFalse(list, list.contains("陈先生") || list.contains("刘女士") || list.contains("没有访问公客的权限"));
	}

	/** J29: an agent without that right (zhaoliu) is told so on the 公客 tab, and no customer is listed. */
	@Test
	public void publicCustomersAreRefusedWithoutTheRight() throws Exception {
		StandInSession.logInAs("020", "device-e004", "zhaoliu", "444444");
		MobilePages.main();
		MobilePages.tab("公客");
		String shown = MobilePages.screen();
		assertTrue(shown, shown.contains("亲，您没有访问公客的权限！"));
		assertFalse(shown, shown.contains("黄先生"));
	}
}
