package com.cyrotor.cces.mobile.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.mobile.MobilePages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The mortgage calculators: J23 the in-app page (房贷计算器 tile) and J22 the stand-alone screen of the log-in page,
 * each with its repayment table, and the form kept when the user comes back from the table.
 */
@RunWith(RobolectricTestRunner.class)
public class MortgageTest {

	@Before
	public void setUp() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	/** The shown input fields, in screen order (amount, years, rate for a commercial loan). */
	static List<EditText> inputs(View v) {
		List<EditText> out = new ArrayList<EditText>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<EditText> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof EditText) out.add((EditText) v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** 100 万 over 30 years at 4.9 %, equal payments: 5307.27 a month. */
	static void fill(View page) {
		List<EditText> in = inputs(page);
		assertEquals(MobilePages.texts(page), 3, in.size());
		in.get(0).setText("100");
		in.get(1).setText("30");
		in.get(2).setText("4.9");
	}

	/** J23: the tile opens the calculator; the result and the month table are right; back on the form, all is kept. */
	@Test
	public void calculateAMortgageInTheApp() {
		MenuOptions.openOption(MobilePages.start(), MenuOptions.optionRegistry.get("房贷计算器"));
		MobilePages.settle();
		assertTrue(MobilePages.current() instanceof MortgageCalculatorFragment);
		MobilePages.click("计算");
		assertEquals("请输入贷款金额", MobilePages.toast());

		fill(MobilePages.current().getView());
		MobilePages.click("计算");
		String result = MobilePages.screen();
		assertTrue(result, result.contains("5,307.27") || result.contains("5307.27"));

		MobilePages.click("还款明细 >");
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof MortgageDetailFragment);
		String table = MobilePages.waitForText("360");
		assertTrue(table, table.contains("5,307.27") || table.contains("5307.27"));

		MobilePages.click("返回");
		assertTrue(MobilePages.current() instanceof MortgageCalculatorFragment);
		String back = MobilePages.screen();
		assertTrue(back, (back.contains("5,307.27") || back.contains("5307.27")) && back.contains("100|") && back.contains("4.9"));
		assertEquals(back, 3, inputs(MobilePages.current().getView()).size());
	}

	/** J22: the log-in page's calculator screen: result, the repayment table (handed over in the backup), and the form kept. */
	@Test
	public void calculateAMortgageOnTheStandAloneScreen() {
		MortgageCalculatorAct act = Robolectric.buildActivity(MortgageCalculatorAct.class).setup().get();
		MobilePages.settle();
		Fragment form = act.getSupportFragmentManager().findFragmentById(R.id.__content);
		assertTrue(String.valueOf(form), form instanceof MortgageCalculatorFragment2);
		assertTrue(MobilePages.waitFor(() -> inputs(form.getView()).size() == 3));
		fill(form.getView());
		form.getView().findViewById(R.id.titlebar_btn_other).performClick();
		MobilePages.settle();
		String result = MobilePages.texts(form.getView());
		assertTrue(result, result.contains("5,307.27") || result.contains("5307.27"));

		MobilePages.find(form.getView(), "还款明细 >").performClick();
		MobilePages.settle();
		Fragment detail = act.getSupportFragmentManager().findFragmentById(R.id.__content);
		assertTrue(String.valueOf(detail), detail instanceof MortgageDetailFragment2);
		String table = MobilePages.texts(detail.getView());
		assertTrue(table, table.contains("360") && (table.contains("5,307.27") || table.contains("5307.27")));

		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		act.onBackPressed();
		MobilePages.settle();
		Fragment again = act.getSupportFragmentManager().findFragmentById(R.id.__content);
		assertTrue(String.valueOf(again), again instanceof MortgageCalculatorFragment2);
		String back = MobilePages.texts(again.getView());
		assertTrue(back, back.contains("5,307.27") || back.contains("5307.27"));
		assertEquals("100", inputs(again.getView()).get(0).getText().toString());
	}
}
