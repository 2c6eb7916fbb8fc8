package com.cyrotor.bagencyold.old.task;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.mobile.MobilePages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J22: the call task's process form carries its contacts (a "gp" label with its "+" over the "ls" table): the "+"
 * opens ContactEditFragment (DynamicFormAdapter.openDetail), which checks the contact with Utility/ValidateContact
 * and hands the table back with the new row; 下一个 saves the task with it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactEditTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
		App.estateList = null;
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	private static ImageView plus(View v) {
		if (v instanceof ImageView && v.hasOnClickListeners()) return (ImageView) v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ImageView p = plus(((android.view.ViewGroup) v).getChildAt(i));
				if (p != null) return p;
			}
		}
		return null;
	}

	/** From 客户中心, 陈先生's task: its stored contact is listed; "+" adds one once its number is given, and the saved task keeps both. */
	@Test
	public void plusOpensTheContactEditorAndTheCheckedContactIsAdded() {
		CallCentreTest.openTaskList();
		CallCentreTest.openChen();
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("陈太太|13900000031|")));
		plus((View) MobilePages.find(MobilePages.current().getView(), "联系方式").getParent()).performClick();
		MobilePages.settle();
		assertTrue(MobilePages.screen(), OldPages.waitForPage(ContactEditFragment.class, "新增联系方式"));
		OldPages.field("联系人").setText("陈小姐");
		OldPages.tap("确定");
		assertTrue(MobilePages.toast(), MobilePages.toast().contains("联系电话"));
		OldPages.field("联系电话").setText("13900000032");
		OldPages.tap("确定");
		assertTrue(MobilePages.screen(), OldPages.waitForPage(CallProcessFragment.class, "陈小姐"));
		OldPages.tap("下一个");
		assertTrue(MobilePages.screen(), OldPages.waitForPage(CallTaskListFragment.class, "陈先生"));
		CallCentreTest.openChen();
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("陈太太|13900000031|") && MobilePages.screen().contains("陈小姐|13900000032|")));
	}
}
