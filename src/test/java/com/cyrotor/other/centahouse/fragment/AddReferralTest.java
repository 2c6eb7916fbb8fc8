/*
 * A Robolectric test of the referral form opened for estate ES02. Saving without a customer is
 * refused. A customer is then found through the pull-up search panel and added, and the next save
 * raises the server's referral count by one. Each test logs in first and stops the server after.
 */
package com.cyrotor.other.centahouse.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.other.Pages;
import com.cyrotor.other.centahouse.BaseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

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

	private static int referralsOnServer() {
		// Row count under Obj of the referral reply, with a page size of 100; it is compared
		// before and after the save.
		return App.sessionManager.getCustomerReferraInfo("{\"PageSize\":\"100\"}", App.buildUserParams()).getData().getChild("Obj").getChildren("rows").size();
	}

	@Test
	public void referralNeedsACustomerThenIsSavedWithThePickedOne() {
		DataNode estate = new DataNode();
		estate.putValue("EstateID", "ES02");
		estate.putValue("EstateName", "海景名苑");
		final MainActForSecond host = Pages.open(AddReferralFragment.class, AddReferralFragment.createReferralRelation(new BaseFragment(), estate));
		final View page = Pages.current(host).getView();
		int before = referralsOnServer();

		page.findViewById(R.id.titlebar_righttext).performClick();
		// The title bar's right text acts as save; with no customer it only toasts the prompt.
		assertEquals("请选择客户", Pages.lastToast());

		page.findViewById(R.id.btn_add).performClick();
		Pages.settle();
		// The search panel is looked up on the host activity, not on the form's view.
		FrameLayout panel = (FrameLayout) host.findViewById(R.id.pullupmenu);
		((EditText) panel.findViewById(R.id.edt_search)).setText("陈");
		final ListView found = (ListView) panel.findViewById(R.id.listview);
		// Rows load after the keyword is typed, so the test waits for the matching name to appear.
		assertTrue(Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Pages.text(found).contains("陈先生");
			}
		}));
		// Clicks the first listed row. Its position is offset by the header count, so with one
		// header the first row is position 1.
		found.performItemClick(Pages.rows(found).get(0), found.getHeaderViewsCount(), 0);
		Pages.settle();
		// The picked customer must now be listed on the form itself.
		assertTrue(Pages.text(page.findViewById(R.id.layout_list)).contains("陈先生"));

		page.findViewById(R.id.titlebar_righttext).performClick();
		final int expected = before + 1;
		assertTrue(Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return referralsOnServer() == expected;
			}
		}));
	}
}
