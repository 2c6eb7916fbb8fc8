package com.cyrotor.cces.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.MenuOptions;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J30 快速登记 (客户登记 tile): the form built from the estate's templates, its checks, and the customer saved. */
@RunWith(RobolectricTestRunner.class)
public class QuickRegisterTest {

	@Before
	public void setUp() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	/** J30: a required field and a bad phone are refused; a filled form saves the customer under the agent and estate. */
	@Test
	public void registerACustomerQuickly() {
		MenuOptions.openOption(MobilePages.start(), MenuOptions.optionRegistry.get("客户登记"));
		String form = MobilePages.waitForText("联系电话");
		assertTrue(form, MobilePages.current() instanceof ReferralDetailFragment && form.contains("快速登记") && form.contains("客户姓名"));

		android.widget.EditText phone = (android.widget.EditText) MobilePages.find(MobilePages.current().getView(), "请输入联系电话");
		phone.setText("1234");
		MobilePages.click("保存");
		assertEquals("请输入正确的电话号码！", MobilePages.toast());
		phone.setText("13912345678");
		MobilePages.click("保存");
		assertEquals("请输入客户姓名", MobilePages.toast());
		assertNull(MobilePages.tableRow("customers", "ContactNumber", "13912345678"));

		MobilePages.type("请输入客户姓名", "孙七");
		MobilePages.view(com.cyrotor.cces.R.id.titlebar_btn_other).performClick();
		// The server is watched without running the main looper: the pairing page the app opens next
		// (referral.PairEstateFragment) fails on the stand-in's reply (see the report), which is not this job.
		long end = System.currentTimeMillis() + 8000;
		while (MobilePages.tableRow("customers", "ContactNumber", "13912345678") == null && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		JSONObject saved = MobilePages.tableRow("customers", "ContactNumber", "13912345678");
		assertEquals("孙七", saved.optString("CustName"));
		assertEquals("E001", saved.optString("OwnedEmpID"));
		assertEquals("ES01", saved.optString("EstateID"));
		assertEquals("66", saved.optString("CompletePercent"));
	}
}
