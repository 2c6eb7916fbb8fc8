package com.cyrotor.cces.mobile.adjust;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 收佣申请: the application list (C1), its filter editor (C2) and an application's detail (C3). */
@RunWith(RobolectricTestRunner.class)
public class CommissionTest {
	private PageHost host;

	@Before
	public void openTheList() throws Exception {
		StandInSession.logInAsAgent();
		host = PageHost.start();
		host.open(ReceptionVerifyListFragment.class, new DataHolder());
		assertTrue(host.screen(), host.waitForText("阳光花园"));
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	private static String flagAudit(String commId) {
		for (DataNode row : App.sessionManager.getCommissionApplyListInfo("{}", App.buildUserParams()).getObj().getChildren("rows")) {
			if (commId.equals(row.getRawValue("CommID"))) return row.getValueOrEmpty("FlagAudit");
		}
		return null;
	}

	/** C1: the row's review button, once agreed, has the department review the application on the server. */
	@Test
	public void reviewingAnApplicationFromTheList() {
		assertTrue(host.tapInRow("阳光花园", R.id.inner_btn_to_verify));
		assertTrue(String.valueOf(PageHost.confirmDialog()).contains("是否审核？"));
		assertTrue(PageHost.waitFor(() -> "1".equals(flagAudit("CM01"))));
	}

	/** C2: choosing a status in the filter editor and confirming reloads the list under it. */
	@Test
	public void filteringByReviewedStatusHidesAnUnreviewedApplication() {
		host.tapTitle(R.id.titlebar_btn_other);
		assertTrue(host.screen(), host.waitForText("部门已审核"));
		assertNotNull(host.current(SearchFilterFragment.class));
		tapText("部门已审核");
		host.tapTitle(R.id.titlebar_btn_other);
		PageHost.idle(1500);
		assertNotNull(host.current(ReceptionVerifyListFragment.class));
		assertTrue(host.screen(), host.screen().contains("部门已审核"));
		assertFalse(host.screen(), host.screen().contains("26000"));
	}

	/** C3: a row opens the application's detail; its header shows the amount and the review is offered. */
	@Test
	public void tappingAnApplicationShowsItsDetailWithReview() {
		assertTrue(host.tapRow("阳光花园"));
		assertTrue(host.screen(), host.waitForText("部门未审核"));
		assertNotNull(host.current(ReceptionVerifyDetailFragment.class));
		assertTrue(host.screen(), host.screen().contains("26000") && host.screen().contains("财务未确认"));
		assertTrue(host.activity.findViewById(R.id.titlebar_btn_other).isShown());
	}

	private void tapText(String text) {
		View v = find(host.current().getView(), text);
		v.performClick();
		PageHost.idle(300);
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.hasOnClickListeners()) return v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}
}
