package com.cyrotor.cces.mobile.adjust;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.base.ObjectCache.DataHolder;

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

	/** The text of the list row that shows text. */
	private String row(String text) {
		android.widget.AdapterView<?> list = PageHost.find(host.current().getView(), android.widget.AdapterView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String shown = PageHost.texts(list.getAdapter().getView(i, null, list));
			if (shown.contains(text)) return shown;
		}
		return "";
	}

	/** C1: the row's review button, once agreed, has the department review the application; the row then shows it reviewed. */
	@Test
	public void reviewingAnApplicationFromTheList() {
		assertFalse(row("26000"), row("26000").contains("部门已审核"));
		assertTrue(host.tapInRow("26000", R.id.inner_btn_to_verify));
		assertTrue(String.valueOf(PageHost.confirmDialog()).contains("是否审核？"));
		assertTrue(row("26000"), PageHost.waitFor(() -> row("26000").contains("部门已审核")));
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
		assertTrue(host.screen(), host.screen().contains("部门已审核") && host.screen().contains("18000"));
		assertFalse(host.screen(), host.screen().contains("26000"));
	}

	/** C3: a row opens that application's detail; its header shows its amount and state (CM02, reviewed: no review offered). */
	@Test
	public void tappingAnApplicationShowsItsDetail() {
		assertTrue(host.tapRow("18000"));
		assertTrue(host.screen(), host.waitForText("部门已审核"));
		assertNotNull(host.current(ReceptionVerifyDetailFragment.class));
		assertTrue(host.screen(), host.screen().contains("18000") && host.screen().contains("财务未确认") && !host.screen().contains("26000"));
		assertFalse(host.activity.findViewById(R.id.titlebar_btn_other).isShown());
	}

	/** C4: a row's attachments open that application's attachment form, with its own files only. */
	@Test
	public void anApplicationsAttachmentsAreItsOwn() {
		assertTrue(host.tapInRow("18000", R.id.inner_layout_annex));
		assertTrue(host.screen(), host.waitForText("收据"));
		assertNotNull(host.current(AttachmentFragment.class));
		assertFalse(host.screen(), host.screen().contains("合同首页"));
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
