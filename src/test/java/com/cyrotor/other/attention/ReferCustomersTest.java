package com.cyrotor.other.attention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.Screens;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.cces.mobile.MobilePages;
import com.cyrotor.other.Pages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** the agent's customers referred to an estate (pick customers, then the referral form). */
@RunWith(RobolectricTestRunner.class)
public class ReferCustomersTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	private static int referralsOnServer() {
		return App.sessionManager.getCustomerReferraInfo("{\"PageSize\":\"100\"}", App.buildUserParams()).getData().getChild("Obj").getChildren("rows").size();
	}

	private static View titleButton(MainActForSecond host, int id) {
		View button = Pages.current(host).getView().findViewById(id);
		return button != null ? button : host.findViewById(id);
	}

	@Test
	public void pickedCustomerIsReferredToTheEstate() {
		DataNode estate = new DataNode();
		estate.putValue("EstateID", "ES02");
		estate.putValue("EstateName", "海景名苑");
		MainActForSecond host = Pages.open(CustomerListFragment.class, CustomerListFragment.buildParam(new DataNode(), estate));
		ListView list = AttentionEstatesTest.listOf(Pages.current(host));
		boolean listed = Pages.waitForRows(list, 1);
		assertTrue(Pages.text(Pages.current(host).getView()) + " / " + Pages.lastToast(), listed);
		int before = referralsOnServer();

		titleButton(host, R.id.titlebar_btn_other).performClick();
		assertEquals(App.getContext().getString(R.string.warn_select), Pages.lastToast());

		View picked = null;
		for (View row : Pages.rows(list)) {
			if (Pages.text(row).contains("刘女士")) picked = row;
		}
		picked.performClick();
		titleButton(host, R.id.titlebar_btn_other).performClick();
		Pages.settle();
		Fragment form = Pages.current(host);
		assertTrue(form instanceof ReferralActivity);
		String shown = Pages.text(form.getView());
		assertTrue(shown, shown.contains("刘女士") && shown.contains("海景名苑"));

		titleButton(host, R.id.titlebar_btn_other).performClick();
		final int expected = before + 1;
		assertTrue(Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return referralsOnServer() == expected;
			}
		}));
	}

	/** Customers added in the app have no RefCustomerID: of two picked, the one unchecked in the 客户 picker is not referred. */
	@Test
	public void onlyTheCustomersLeftCheckedAreReferred() {
		for (String name : new String[] { "孔先生", "曹先生" }) {
			App.sessionManager.saveCustomerVisitInfo("{\"CustName\":\"" + name + "\",\"ContactNumber\":\"13900000011\",\"OwnedEmpID\":\"" + App.empID
					+ "\",\"EstateID\":\"" + App.estateID + "\"}", App.buildUserParams());
		}
		DataNode estate = new DataNode();
		estate.putValue("EstateID", "ES02");
		estate.putValue("EstateName", "海景名苑");
		MainActForSecond host = Pages.open(CustomerListFragment.class, CustomerListFragment.buildParam(new DataNode(), estate));
		final ListView list = AttentionEstatesTest.listOf(Pages.current(host));
		assertTrue(Pages.waitForRows(list, 1));
		Screens.click(Pages.current(host).getView(), "所有", () -> "");
		assertTrue(Pages.waitForRows(list, 4));
		for (View row : Pages.rows(list)) {
			if (Pages.text(row).matches(".*(孔|曹)先生.*")) row.performClick();
		}
		titleButton(host, R.id.titlebar_btn_other).performClick();
		Pages.settle();
		Screens.click(Pages.current(host).getView(), "孔先生,曹先生", () -> Pages.text(Pages.current(host).getView()));
		assertTrue(Screens.pickRow(MobilePages.firstList(host.getContentLayout()), "曹先生"));
		titleButton(host, R.id.titlebar_btn_other).performClick();
		assertTrue(Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return referred("孔先生");
			}
		}));
		assertTrue(!referred("曹先生"));
	}

	private static boolean referred(String name) {
		return App.sessionManager.getCustomerReferraInfo("{\"PageSize\":\"100\"}", App.buildUserParams()).getData().toJsonString().contains(name);
	}
}
