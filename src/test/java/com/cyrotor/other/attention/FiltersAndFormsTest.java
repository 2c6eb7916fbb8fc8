package com.cyrotor.other.attention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.WebPages;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.cces.mobile.MobilePages;
import com.cyrotor.cces.mobile.MyCustomerFragment;
import com.cyrotor.other.Pages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

/** A-7 the filter screen narrowing the customer list, A-8 the dynamic add-customer form with its checks. */
@RunWith(RobolectricTestRunner.class)
public class FiltersAndFormsTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	private static View titleButton(MainActForSecond host, int id) {
		View button = Pages.current(host).getView().findViewById(id);
		return button != null ? button : host.findViewById(id);
	}

	private static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void editTexts(View view, List<EditText> out) {
		if (view instanceof EditText) out.add((EditText) view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) editTexts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	@Test
	public void filterByNameNarrowsTheCustomerList() {
		DataNode estate = new DataNode();
		estate.putValue("EstateID", "ES02");
		MainActForSecond host = Pages.open(CustomerListFragment.class, CustomerListFragment.buildParam(new DataNode(), estate));
		final ListView list = AttentionEstatesTest.listOf(Pages.current(host));
		assertTrue(Pages.waitForRows(list, 1));

		findText(Pages.current(host).getView(), "筛选").performClick();
		Pages.settle();
		Fragment filter = Pages.current(host);
		assertTrue(filter instanceof SearchFilterActivity);
		((EditText) filter.getView().findViewById(R.id.searchbar_content)).setText("陈");
		titleButton(host, R.id.titlebar_btn_other).performClick(); // 搜索
		Pages.settle();

		assertTrue(Pages.current(host) instanceof CustomerListFragment);
		final View page = Pages.current(host).getView();
		assertTrue(Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Pages.rows(list).isEmpty() && page.findViewById(R.id.list_layout_null).getVisibility() == View.VISIBLE;
			}
		}));
	}

	/**
	 * the special user with the new menu (wujiu) reaches 我的客户 by the link of his 我的 page (MyMiddleWebAddress);
	 * its 新增 opens this form, which needs a well-formed phone and a name before it saves.
	 */
	@Test
	public void newCustomerNeedsAValidPhoneAndANameThenIsSaved() throws Exception {
		StandInSession.logInAs("020", "device-e007", "wujiu", "777777");
		MobilePages.main();
		MobilePages.tab("我的");
		WebPages.tap("menuturn://Type/MyCustomer");
		assertTrue(MobilePages.current() instanceof MyCustomerFragment);
		MobilePages.view(R.id.titlebar_btn_other).performClick(); // 新增
		MobilePages.settle();
		assertTrue(MobilePages.screen(), MobilePages.current() instanceof CustomerFormFragment);
		final View page = MobilePages.current().getView();
		final List<EditText> fields = new java.util.ArrayList<EditText>();
		assertTrue(Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				fields.clear();
				editTexts(page, fields);
				return fields.size() == 2;
			}
		}));
		final int before = customersOnServer();
		EditText name = fields.get(0), phone = fields.get(1);
		View save = MobilePages.view(R.id.titlebar_btn_other);

		phone.setText("12ab");
		save.performClick();
		assertEquals(App.getContext().getString(R.string.warn_mobile_error), Pages.lastToast());

		phone.setText("13900000009");
		save.performClick();
		Pages.settle();
		assertEquals(before, customersOnServer());

		name.setText("周先生");
		save.performClick();
		assertTrue(Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return customersOnServer() == before + 1;
			}
		}));
	}

	private static int customersOnServer() {
		return App.sessionManager.getMyCustomerInfo("{\"PageSize\":\"100\"}", App.buildUserParams()).getData().getChild("Obj").getChildren("rows").size();
	}
}
