/*
 * Robolectric test of adding a referral from the main screen's 转介宝典 tab: it opens 更多楼盘, taps the
 * 转介 button of the 海景名苑 row and lands on AddReferralFragment. It checks that saving without a
 * customer shows 请选择客户, picks 刘女士 from the pull-up search panel, confirms that a second search
 * leaves picked customers out, and then saves. The result is verified on the server by counting
 * referral rows and finding one with the picked name and number.
 */
package com.cyrotor.other.centahouse.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobilePages;
import com.cyrotor.other.Pages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** C8: a referral of the agent's own customer to an estate, from the referral handbook. */
@RunWith(RobolectricTestRunner.class)
public class AddReferralTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	private static List<DataNode> referralsOnServer() {
		// Returns the referral rows themselves, up to 100, so the test can both count them and
		// read their fields.
		return App.sessionManager.getCustomerReferraInfo("{\"PageSize\":\"100\"}", App.buildUserParams()).getData().getChild("Obj").getChildren("rows");
	}

	/** From 转介宝典's 更多楼盘, an estate row's 转介: a customer is needed; the one picked is referred with his number, as 转介记录 shows it. */
	@Test
	public void referralNeedsACustomerThenIsSavedWithThePickedOne() {
		MobilePages.main();
		MobilePages.tab("转介宝典");
		MobilePages.click("更多楼盘");
		ListView estates = (ListView) MobilePages.view(R.id.list);
		assertTrue(Pages.waitForRows(estates, 2));
		for (View row : Pages.rows(estates)) {
			if (Pages.text(row).contains("海景名苑")) row.findViewById(R.id.inner_btn).performClick();
		}
		Pages.settle();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof AddReferralFragment);
		final View page = MobilePages.current().getView();
		int before = referralsOnServer().size();

		// The title bar's right text is the save action; with no customer picked it shows a toast
		// instead of saving.
		page.findViewById(R.id.titlebar_righttext).performClick();
		assertEquals("请选择客户", Pages.lastToast());

		page.findViewById(R.id.btn_add).performClick();
		Pages.settle();
		// The customer picker is a pull-up panel found in the activity rather than in the page's
		// view, so it is looked up there.
		FrameLayout panel = (FrameLayout) MobilePages.activity().findViewById(R.id.pullupmenu);
		((EditText) panel.findViewById(R.id.edt_search)).setText("刘");
		final ListView found = (ListView) panel.findViewById(R.id.listview);
		assertTrue(Pages.waitFor(() -> Pages.text(found).contains("刘女士")));
		// The position adds the header count so the click lands on the first data row rather than
		// on a header.
		found.performItemClick(Pages.rows(found).get(0), found.getHeaderViewsCount(), 0);
		Pages.settle();
		assertTrue(Pages.text(page.findViewById(R.id.layout_list)).contains("刘女士"));

		// the customers picked already are left out of the next search
		page.findViewById(R.id.btn_add).performClick();
		Pages.settle();
		FrameLayout again = (FrameLayout) MobilePages.activity().findViewById(R.id.pullupmenu);
		((EditText) again.findViewById(R.id.edt_search)).setText("139");
		final ListView left = (ListView) again.findViewById(R.id.listview);
		assertTrue(Pages.waitFor(() -> Pages.text(left).contains("陈先生")));
		assertFalse(Pages.text(left).contains("刘女士"));
		// Back closes the picker and returns to the form without picking another customer.
		MobilePages.activity().onBackPressed();
		Pages.settle();

		page.findViewById(R.id.titlebar_righttext).performClick();
		assertTrue(Pages.waitFor(() -> referralsOnServer().size() == before + 1));
		// The saved row must carry both the picked customer's name and her number 13900000002.
		assertTrue(referralsOnServer().stream().anyMatch(r -> "刘女士".equals(r.getRawValue("CustName")) && "13900000002".equals(r.getRawValue("ContactNumber"))));
	}
}
