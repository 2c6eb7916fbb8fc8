package com.cyrotor.cces.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyrotor.cces.App;
import com.cyrotor.cces.Screens;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.mobile.referral.PairEstateFragment;
import com.cyrotor.cces.mobile.referral.ReferralAddPage;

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

	/** The customer of that number as the app's customer list reads it back (Get_MyCustomerInfo), or null. */
	private static DataNode customerOf(String phone) {
		QueryBuilder query = new QueryBuilder();
		query.addEquals("ContactNumber", phone);
		java.util.List<DataNode> rows = Screens.rows(App.sessionManager.getMyCustomerInfo(query.toJson(), App.buildUserParams()));
		return rows == null || rows.isEmpty() ? null : rows.get(0);
	}

	/** J30 from the main screen's 客户登记 tile: a required field and a bad phone are refused; a filled form saves the customer
	 * under the agent and estate, then opens the estates paired with him; the 公客 tab still lists the public pool. */
	@Test
	public void registerACustomerQuickly() {
		MobilePages.main();
		android.widget.AdapterView<?> tiles = MobilePages.firstList(MobilePages.current().getView());
		for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
			android.view.View tile = tiles.getAdapter().getView(i, null, tiles);
			if (MobilePages.texts(tile).contains("客户登记|")) tiles.performItemClick(tile, i, i);
		}
		MobilePages.settle();
		String form = MobilePages.waitForText("联系电话");
		assertTrue(form, MobilePages.current() instanceof ReferralDetailFragment && form.contains("快速登记") && form.contains("客户姓名"));

		android.widget.EditText phone = (android.widget.EditText) MobilePages.find(MobilePages.current().getView(), "请输入联系电话");
		phone.setText("1234");
		MobilePages.click("保存");
		assertEquals("请输入正确的电话号码！", MobilePages.toast());
		phone.setText("13912345678");
		MobilePages.click("保存");
		assertEquals("请输入客户姓名", MobilePages.toast());
		assertNull(customerOf("13912345678"));

		MobilePages.type("请输入客户姓名", "钱先生");
		MobilePages.view(com.cyrotor.cces.R.id.titlebar_btn_other).performClick();
		assertTrue(MobilePages.waitFor(() -> customerOf("13912345678") != null));
		DataNode saved = customerOf("13912345678");
		assertEquals("钱先生", saved.getRawValue("CustName"));
		assertEquals("E001", saved.getRawValue("OwnedEmpID"));
		assertEquals("ES01", saved.getRawValue("EstateID"));
		assertEquals("66", saved.getRawValue("CompletePercent"));

		// then the new customer's paired estates (J18), whose 转介 refers that customer
		String shown = MobilePages.waitForText("阳光花园");
		assertTrue(shown, MobilePages.current() instanceof PairEstateFragment && shown.contains("配对楼盘"));
		for (int i = 0; i < MobilePages.rowCount(); i++) {
			android.view.View referral = MobilePages.row(i).findViewById(com.cyrotor.cces.R.id.inner_btn_referral);
			if (referral != null) {
				referral.performClick();
				break;
			}
		}
		shown = MobilePages.waitForText("钱先生");
		assertTrue(shown, MobilePages.current() instanceof ReferralAddPage && shown.contains("13912345678"));

		MobilePages.tab("公客");
		shown = MobilePages.waitForText("黄先生");
		assertTrue(shown, MobilePages.current() instanceof PublicCustomerFragment && shown.contains("黄先生|") && !shown.contains("钱先生"));
	}

	/** J30: leaving the phone field checks the number: a customer's number is flagged with the server's message, a free one passes. */
	@Test
	public void aTakenNumberIsFlaggedAndAFreeOnePasses() {
		MenuOptions.openOption(MobilePages.start(), MenuOptions.optionRegistry.get("客户登记"));
		MobilePages.waitForText("联系电话");
		android.widget.EditText phone = (android.widget.EditText) MobilePages.find(MobilePages.current().getView(), "请输入联系电话");
		android.widget.EditText name = (android.widget.EditText) MobilePages.find(MobilePages.current().getView(), "请输入客户姓名");
		phone.requestFocus();
		phone.setText("13900000002");
		name.requestFocus();
		assertTrue(MobilePages.dialog(), MobilePages.waitFor(() -> MobilePages.dialog().contains("13900000002已登记")));
		com.cyrotor.cces.Screens.pressPositive(org.robolectric.shadows.ShadowDialog.getLatestDialog());

		phone.requestFocus();
		phone.setText("13912345678");
		name.requestFocus();
		com.cyrotor.cces.Screens.waitFor(() -> !MobilePages.dialog().isEmpty(), 2000);
		assertEquals("", MobilePages.dialog());
	}
}
