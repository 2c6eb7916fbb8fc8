package com.cyrotor.bagency.fragment.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.cyrotor.bagency.Shell;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The 客户 tab (J24): his customers, search, add, edit by tapping a row, delete. */
@RunWith(RobolectricTestRunner.class)
public class CustomerTest {
	@Before
	public void setUp() throws Exception {
		Shell.start();
		assertTrue(Shell.tab(2) instanceof CustomerListFragment);
		Shell.waitForText("赵先生");
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	/** The form's text boxes in order. */
	private static List<EditText> boxes() {
		List<EditText> out = new ArrayList<EditText>();
		collect(Shell.current().getView(), out);
		return out;
	}

	private static void collect(View v, List<EditText> out) {
		if (v instanceof EditText && v.getVisibility() == View.VISIBLE) out.add((EditText) v);
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
		}
	}

	/** J24: the tab lists only his customers with masked numbers; the search box filters by name or number. */
	@Test
	public void listsHisCustomersAndSearches() {
		String shown = Shell.screen();
		assertTrue(shown, shown.contains("139****0011"));
		assertTrue(shown, shown.contains("钱女士"));
		assertFalse("zhangsan's customer is not his", shown.contains("陈先生"));
		EditText search = Shell.first(Shell.current().getView(), EditText.class);
		search.setText("0012");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Shell.settle();
		assertTrue(Shell.waitFor(() -> !Shell.screen().contains("赵先生")));
		assertTrue(Shell.screen(), Shell.screen().contains("钱女士"));
	}

	/** J24: tapping a row opens that customer for editing; saving sends the change and the row shows it. */
	@Test
	public void tapRowEditsTheCustomer() {
		Shell.clickUp(Shell.row("赵先生"));
		assertTrue(Shell.current() instanceof CustomerEditFragment);
		Shell.waitFor(() -> boxes().size() >= 2 && "赵先生".equals(boxes().get(0).getText().toString()));
		assertTrue(Shell.screen(), Shell.screen().contains("修改客户") && Shell.screen().contains("客户等级|A类|"));
		assertEquals("13900000011", boxes().get(1).getText().toString());
		boxes().get(0).setText("赵先生(改)");
		Shell.click("保存");
		assertTrue(Shell.waitFor(() -> Shell.current() instanceof CustomerListFragment));
		assertTrue(Shell.screen(), Shell.waitFor(() -> Shell.screen().contains("赵先生(改)")));
	}

	/** J25: the form's contact table shows his stored contacts; a row opens its edit page and the change is checked and shown; saved, the customer keeps it. */
	@Test
	public void editsAContactRow() {
		Shell.clickUp(Shell.row("赵先生"));
		Shell.waitFor(() -> Shell.screen().contains("赵太太"));
		assertTrue(Shell.screen(), Shell.screen().contains("13900000021"));
		Shell.click("赵太太");
		assertTrue(Shell.current().getClass().getSimpleName(), Shell.current() instanceof com.cyrotor.bagency.condition.ContactEditFragment);
		assertTrue(Shell.screen(), Shell.screen().contains("修改联系方式"));
		((EditText) Shell.find(Shell.current().getView(), "13900000021")).setText("13900000022");
		Shell.click("确定");
		assertTrue(Shell.waitFor(() -> Shell.current() instanceof CustomerEditFragment));
		assertTrue(Shell.screen(), Shell.waitFor(() -> Shell.screen().contains("13900000022") && !Shell.screen().contains("13900000021")));
		Shell.click("保存");
		assertTrue(Shell.waitFor(() -> Shell.current() instanceof CustomerListFragment));
		Shell.waitForText("赵先生");
		Shell.clickUp(Shell.row("赵先生"));
		assertTrue(Shell.screen(), Shell.waitFor(() -> Shell.screen().contains("赵太太|13900000022|")));
	}

	/** J25: the contact table's 联系方式 + adds a contact, its number required; a long press deletes a stored one; saved, the customer keeps the new contact only. */
	@Test
	public void addsAndDeletesContactRows() {
		Shell.clickUp(Shell.row("赵先生"));
		Shell.waitFor(() -> Shell.screen().contains("赵太太"));
		android.view.ViewGroup add = (android.view.ViewGroup) Shell.find(Shell.current().getView(), "联系方式").getParent();
		Shell.first(add, android.widget.ImageView.class).performClick();
		Shell.settle();
		assertTrue(Shell.screen(), Shell.current() instanceof com.cyrotor.bagency.condition.ContactEditFragment && Shell.screen().contains("新增联系方式"));
		boxes().get(0).setText("赵小姐");
		Shell.click("确定");
		assertTrue(Shell.screen(), Shell.current() instanceof com.cyrotor.bagency.condition.ContactEditFragment);
		boxes().get(1).setText("13900000031");
		Shell.click("确定");
		assertTrue(Shell.waitFor(() -> Shell.current() instanceof CustomerEditFragment));
		assertTrue(Shell.screen(), Shell.waitFor(() -> Shell.screen().contains("赵小姐|13900000031|") && Shell.screen().contains("赵太太")));
		View stored = Shell.find(Shell.current().getView(), "赵太太");
		while (!(stored instanceof android.widget.TableRow)) stored = (View) stored.getParent();
		stored.performLongClick();
		Shell.settle();
		Shell.click(Shell.activity().getWindow().getDecorView(), "删　除");
		assertTrue(Shell.screen(), Shell.waitFor(() -> !Shell.screen().contains("赵太太")));
		Shell.click("保存");
		assertTrue(Shell.waitFor(() -> Shell.current() instanceof CustomerListFragment));
		Shell.waitForText("赵先生");
		Shell.clickUp(Shell.row("赵先生"));
		assertTrue(Shell.screen(), Shell.waitFor(() -> Shell.screen().contains("赵小姐|13900000031|")));
		assertFalse(Shell.screen(), Shell.screen().contains("赵太太"));
	}

	/** J24: 新增 checks the required fields, then saves a new customer that the list then shows with his masked number, and whose 客户等级 reads back. */
	@Test
	public void addsACustomer() {
		Shell.click("新增");
		assertTrue(Shell.current() instanceof CustomerEditFragment);
		Shell.waitFor(() -> boxes().size() >= 2);
		assertTrue(Shell.screen(), Shell.screen().contains("新增客户"));
		Shell.click("保存");
		assertEquals("[客户姓名]为必填项，请填写！", Shell.toast());
		assertTrue(Shell.current() instanceof CustomerEditFragment);
		boxes().get(0).setText("孙先生");
		boxes().get(1).setText("13900000013");
		Shell.click("客户等级");
		assertTrue(Shell.window(), Shell.waitFor(() -> Shell.window().contains("B类")));
		assertTrue(com.cyrotor.cces.Screens.pickRow(Shell.first(Shell.activity().getWindow().getDecorView(), android.widget.ListView.class), "B类"));
		Shell.click("保存");
		assertTrue(Shell.waitFor(() -> Shell.current() instanceof CustomerListFragment));
		assertTrue(Shell.screen(), Shell.waitFor(() -> Shell.screen().contains("孙先生|139****0013|")));
		Shell.clickUp(Shell.row("孙先生"));
		assertTrue(Shell.screen(), Shell.waitFor(() -> Shell.screen().contains("客户等级|B类|")));
	}

	/** J24: 删除 from a row's menu asks first, then removes the customer on the server and from the list. */
	@Test
	public void deletesACustomer() {
		Shell.row("钱女士").findViewById(R.id.inner_btn_more).performClick();
		Shell.settle();
		Shell.click(Shell.activity().getWindow().getDecorView(), "删除");
		assertTrue(Shell.dialog(), Shell.dialog().contains("确认要删除吗？"));
		Shell.clickInDialog("确定");
		assertTrue(Shell.waitFor(() -> !Shell.screen().contains("钱女士")));
		Shell.tab(2);
		((CustomerListFragment) Shell.current()).onRefresh();
		Shell.waitForText("赵先生");
		assertFalse(Shell.screen(), Shell.screen().contains("钱女士"));
	}
}
