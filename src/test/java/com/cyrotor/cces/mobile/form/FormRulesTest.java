/*
 * Before each test, an adjustment page opens for contract CT02 so that FormAdapter has a host
 * fragment. The tests build forms of one or a few DataNode rows and check what validateAndCollect
 * returns. They also check the first message the listener receives and, for a passing form, the
 * collected "Obj" values. Rows carry a type in FT, a required flag in IM and values in V1 and V2,
 * plus optional CE, PH1, PH2, SF, SV and FD2 entries.
 */
package com.cyrotor.cces.mobile.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.adjust.AdjustFragment;
import com.cyrotor.cces.mobile.adjust.PageHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** FormAdapter.validateAndCollect: the field rules every server form (adjustment, deal, contract, commission pages) rests on. */
@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {
	/**
	 * This is the page opened in setUp, used only as the host fragment for each FormAdapter built
	 * here.
	 */
	private AdjustFragment host;
	/**
	 * The list is cleared before each check, so index 0 is that run's first message.
	 */
	private final List<String> messages = new ArrayList<String>();

	@Before
	public void openAForm() throws Exception {
		StandInSession.logInAsAgent();
		DataNode contract = new DataNode();
		contract.putValue("ContractID", "CT02");
		DataHolder holder = new DataHolder();
		holder.putBackup("_Data", contract);
		PageHost pages = PageHost.start();
		host = pages.open(AdjustFragment.class, holder);
		// Waiting for this label ensures the page has finished loading before any adapter is built
		// on it.
		assertTrue(pages.waitForText("成交日期"));
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	private static DataNode row(String fd1, String ft, String title, boolean required, String v1, String v2) {
		DataNode row = new DataNode();
		row.putValue("FD1", fd1);
		row.putValue("FT", ft);
		row.putValue("T", title);
		row.putValue("IM", required ? "1" : "0");
		row.putValue("V1", v1);
		row.putValue("V2", v2);
		return row;
	}

	/** Validates a one-row form; returns the message shown, or null when it passes. */
	private String check(DataNode row) {
		List<DataNode> rows = new ArrayList<DataNode>();
		rows.add(row);
		FormAdapter form = new FormAdapter(host, rows, null) {
		};
		form.setListener(new FormAdapter.ValueChangeListener() {
			public void onValueChanged(DataNode r, String message) {
				messages.add(message);
			}
		});
		messages.clear();
		// The result is null on a pass, "" on a failure that sent no message, and otherwise the
		// first message; an empty required "N" row titled 楼价 yields "楼价有误！".
		return form.validateAndCollect() ? null : messages.isEmpty() ? "" : messages.get(0);
	}

	@Test
	public void requiredFieldsMustBeFilledWellFormedAndInOrder() {
		// A required "N" row fails both when it is empty and when "12a" does not match the
		// digits-only pattern in CE.
		assertEquals("楼价有误！", check(row("Price", "N", "楼价", true, "", "")));
		DataNode pattern = row("Price", "N", "楼价", true, "12a", "");
		pattern.putValue("CE", "^[0-9]+$");
		assertEquals("楼价有误！", check(pattern));

		// An empty required "NtN" range reports its PH1 text. V1 120 above V2 80 reports the
		// range-order message, and a "DtD" range whose end comes before its start reports the time
		// message.
		DataNode range = row("Area", "NtN", "面积", true, "", "");
		range.putValue("PH1", "请输入面积");
		assertEquals("请输入面积", check(range));
		assertEquals("输入的区间值有误，请重新选择！", check(row("Area", "NtN", "面积", true, "120", "80")));
		assertEquals("选择的时间有误，请重新选择！", check(row("Date", "DtD", "日期", true, "2026-12-10", "2026-12-01")));

		// A "DT" row with a date but no time in V2 reports PH2, and the same row with "10:30"
		// passes.
		DataNode dateTime = row("Visit", "DT", "到访", true, "2026-12-10", "");
		dateTime.putValue("PH2", "请选择到访时间");
		assertEquals("请选择到访时间", check(dateTime));
		assertEquals(null, check(row("Visit", "DT", "到访", true, "2026-12-10", "10:30")));
	}

	@Test
	public void optionalRangesMustStillBeInOrder() {
		// Being optional lets an empty range pass, but reversed ranges still fail, and a DT row
		// with a date and no time still reports PH2.
		assertEquals(null, check(row("Area", "NtN", "面积", false, "", "")));
		assertEquals("输入的区间值有误，请重新选择！", check(row("Area", "NtN", "面积", false, "120", "80")));
		assertEquals("选择的时间有误，请重新选择！", check(row("Date", "DtD", "日期", false, "2026-12-10", "2026-12-01")));
		assertEquals(null, check(row("Date", "DtD", "日期", false, "2026-12-01", "2026-12-10")));
		DataNode dateTime = row("Visit", "DT", "到访", false, "2026-12-10", "");
		dateTime.putValue("PH2", "请选择到访时间");
		assertEquals("请选择到访时间", check(dateTime));
	}

	@Test
	public void rowsHiddenByAnotherFieldSkipTheRequiredCheckButNotThePatternAndAllValuesAreCollected() {
		// With SF "Kind" and SV "2" set, the row is hidden when field Kind holds "2"; while it is
		// shown, the empty required row fails.
		DataNode hidden = row("Code", "T", "编号", true, "", "");
		hidden.putValue("SF", "Kind");
		hidden.putValue("SV", "2");
		List<DataNode> one = new ArrayList<DataNode>();
		one.add(hidden);
		FormAdapter shown = new FormAdapter(host, one, null) {
		};
		assertFalse(shown.validateAndCollect());
		FormAdapter hiding = new FormAdapter(host, one, null) {
		};
		// Setting Kind to "2" skips the required check, so validation passes.
		hiding.putFieldValue(row("Kind", "S", "类型", false, "2", ""), "2");
		assertTrue(hiding.validateAndCollect());
		// The row node is changed in place, so the next validation reads the new V1 and CE and
		// fails on the pattern even though the row is hidden.
		hidden.putValue("V1", "x!");
		hidden.putValue("CE", "^[a-z]+$");
		assertFalse(hiding.validateAndCollect());

		List<DataNode> rows = new ArrayList<DataNode>();
		// A range row with FD2 adds two values, FD1 with V1 and FD2 with V2, so two rows yield
		// three "Obj" entries: entry 1 is AreaTo=120 and entry 2 is the remark.
		DataNode range = row("AreaFrom", "NtN", "面积", true, "80", "120");
		range.putValue("FD2", "AreaTo");
		rows.add(range);
		rows.add(row("Remark", "T", "备注", false, "南向", ""));
		FormAdapter form = new FormAdapter(host, rows, null) {
		};
		assertTrue(form.validateAndCollect());
		List<DataNode> values = form.getFormData().getChildren("Obj");
		assertEquals(3, values.size());
		assertEquals("AreaTo", values.get(1).getRawValue("F"));
		assertEquals("120", values.get(1).getRawValue("V"));
		assertEquals("南向", values.get(2).getRawValue("V"));
		assertFalse(form.getFormData().getChildren("List") == null);
	}
}
