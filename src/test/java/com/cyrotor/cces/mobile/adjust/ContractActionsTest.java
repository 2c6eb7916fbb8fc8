package com.cyrotor.cces.mobile.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobilePages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Pages opened on one deal or adjustment, with the inputs their openers write into the holder's backup node. */
@RunWith(RobolectricTestRunner.class)
public class ContractActionsTest {
	private PageHost host;

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
		host = PageHost.start();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	/** A11 成交退回: the reason is required; once given, the server marks the deal returned with it. */
	@Test
	public void returningADealNeedsAReasonAndMarksTheDealReturned() {
		DataHolder holder = new DataHolder();
		holder.putBackup("_Data", PageHost.contract("CT01"));
		host.open(RefundFragment.class, holder);
		String screen = host.screen();
		assertTrue(screen, screen.contains("成交退回") && screen.contains("HT-CT01") && screen.contains("3400000"));

		host.activity.findViewById(R.id.titlebar_btn_other).performClick();
		PageHost.idle(300);
		assertEquals("0", PageHost.contract("CT01").getRawValue("FlagReturn"));

		PageHost.find(host.current().getView(), EditText.class).setText("客户放弃购买");
		host.activity.findViewById(R.id.titlebar_btn_other).performClick();
		assertTrue(PageHost.waitFor(() -> "1".equals(PageHost.contract("CT01").getRawValue("FlagReturn"))));
		assertEquals("客户放弃购买", PageHost.contract("CT01").getRawValue("ReturnRemark"));
		assertEquals("1", PageHost.contract("CT01").getRawValue("OperType"));
	}

	/**
	 * A11 变更退回 from zhangsan's 变更记录 (home tile): an audited adjustment's 退回 needs a reason, then the row shows it
	 * 已退回 and offers 退回已修改, which marks it 退回已修改.
	 */
	@Test
	public void returningAnAdjustmentShowsItReturnedThenModified() {
		MobilePages.main();
		PageHost.tile("变更记录");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("张三(2026-12-12)")));
		assertTrue(PageHost.tapInRow(MobilePages.current().getView(), "张三(2026-12-12)", R.id.inner_img_2));
		MobilePages.settle();
		MobilePages.clickInMenu("退回");
		assertTrue(MobilePages.screen(), MobilePages.current() instanceof RefundFragment && MobilePages.screen().contains("3150000"));
		MobilePages.activity().findViewById(R.id.titlebar_btn_other).performClick();
		MobilePages.settle();
		assertTrue(MobilePages.toast(), MobilePages.current() instanceof RefundFragment);

		PageHost.find(MobilePages.current().getView(), EditText.class).setText("面积有误");
		MobilePages.activity().findViewById(R.id.titlebar_btn_other).performClick();
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("张三(2026-12-12)|已退回|")));
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("张三(2026-12-10)|待审核|") && MobilePages.screen().contains("张三(2026-12-13)|已审核|"));
		assertTrue(PageHost.tapInRow(MobilePages.current().getView(), "张三(2026-12-12)", R.id.inner_img_2));
		MobilePages.settle();
		MobilePages.clickInMenu("退回已修改");
		MobilePages.clickInDialog("确定");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("张三(2026-12-12)|退回已修改|")));
	}

	/**
	 * A8/A10 合同与放款完善 from zhangsan's home tile: each paper action changes what the deal's menu then offers. HT-CT04's
	 * 反网签 clears its record number (its 网签 form is empty again); HT-CT02's 合同确认 turns into 合同反确认, and its 网签,
	 * refused without a number, once given one offers 反网签.
	 */
	@Test
	public void paperActionsChangeWhatTheDealsMenusOffer() {
		DealListsTest.paperMenu("HT-CT04");
		MobilePages.clickInMenu("反网签");
		MobilePages.clickInDialog("确定");
		assertTrue(PageHost.waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast())));
		String menu = DealListsTest.paperMenu("HT-CT04");
		assertTrue(menu, menu.contains("网签") && !menu.contains("反网签") && menu.contains("合同反确认"));
		MobilePages.clickInMenu("网签");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("网签编号")));
		assertEquals("", PageHost.field(MobilePages.current().getView(), "网签编号").getText().toString());

		DealListsTest.paperMenu("HT-CT02");
		MobilePages.clickInMenu("合同确认");
		MobilePages.clickInDialog("确定");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("HT-CT02|2600000|98|阳光花园5-0802|34000|合同已确认|")));
		menu = DealListsTest.paperMenu("HT-CT02");
		assertTrue(menu, menu.contains("合同反确认") && !menu.contains("合同确认|") && !menu.contains("反网签"));
		MobilePages.clickInMenu("网签");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("网签编号")));
		MobilePages.activity().findViewById(R.id.titlebar_btn_other).performClick();
		assertEquals("网签编号有误！", ShadowToast.getTextOfLatestToast());
		PageHost.field(MobilePages.current().getView(), "网签编号").setText("WQ-2026-0802");
		MobilePages.activity().findViewById(R.id.titlebar_btn_other).performClick();
		assertTrue(PageHost.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
		menu = DealListsTest.paperMenu("HT-CT02");
		assertTrue(menu, menu.contains("反网签") && menu.contains("合同反确认"));
	}

	/** Opens 修改 of the adjustment showing text from zhangsan's 变更记录 (home tile); host is then the main screen. */
	private void modifyAdjustment(String text) {
		MobilePages.main();
		host = PageHost.of(MobilePages.activity());
		PageHost.tile("变更记录");
		assertTrue(host.screen(), host.waitForText(text));
		assertTrue(host.tapInRow(text, R.id.inner_img_2));
		MobilePages.settle();
		MobilePages.clickInMenu("修改");
		assertTrue(host.screen(), host.waitForText("成交日期"));
	}

	/**
	 * B1 修改变更 (CA01, of 12-10): the form is the adjustment's own (its price and allocation row, not the deal's); an
	 * allocation added in another table and a new price are saved to it, not to a new adjustment, and read back.
	 */
	@Test
	public void modifyingAnAdjustmentChangesItAndItsTables() {
		modifyAdjustment("张三(2026-12-10)");
		assertEquals("2550000", host.field("楼价").getText().toString());
		assertTrue(host.screen(), host.screen().contains("25500") && !host.screen().contains("2600000"));
		host.field("楼价").setText("2540000");
		host.tapRowField("二级市场转介成交分配");
		assertTrue(host.screen(), host.waitForText("二级市场转介成交"));
		host.field("业绩金额").setText("12700");
		host.tapTitle(R.id.titlebar_btn_other);
		PageHost.idle(1000);
		host.tapTitle(R.id.titlebar_btn_other);
		assertTrue(PageHost.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("2540000|76|阳光花园5-0802|30000|张三(2026-12-10)|待审核|HT-CT02")));
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("已全部加载 (3/3)"));

		MobilePages.current().back();
		MobilePages.settle();
		modifyAdjustment("张三(2026-12-10)");
		assertEquals("2540000", host.field("楼价").getText().toString());
		assertTrue(host.screen(), host.screen().contains("12700") && host.screen().contains("25500"));
	}

	/** Picks the option showing text in the select row's picker (the pull-up list of the activity's pull-up container). */
	private void pickOption(String text) {
		View container = host.activity.findViewById(R.id.pullupmenu);
		assertTrue(PageHost.texts(container), PageHost.waitFor(() -> PageHost.texts(container).contains(text)));
		assertTrue(PageHost.texts(container), com.cyrotor.cces.Screens.pickRow(MobilePages.firstList(container), text));
	}

	/**
	 * B1/B3 变更类型 from zhangsan's 变更记录 (home tile): CA01's 修改 shows its type 改价, the picker offers the types 改价 and
	 * 改面积; with 改面积 picked and the price left empty the save is refused, then saved; CA01's report and CA02's show
	 * their type.
	 */
	@Test
	public void anAdjustmentKeepsItsType() {
		modifyAdjustment("张三(2026-12-10)");
		assertTrue(host.screen(), host.screen().contains("变更类型|改价|"));
		host.tapRowField("变更类型");
		View container = host.activity.findViewById(R.id.pullupmenu);
		pickOption("改面积");
		assertTrue(PageHost.texts(container), PageHost.texts(container).contains("改价"));
		assertTrue(host.screen(), host.screen().contains("变更类型|改面积|"));
		host.field("楼价").setText("");
		host.tapTitle(R.id.titlebar_btn_other);
		assertEquals("楼价有误！", ShadowToast.getTextOfLatestToast());
		host.field("楼价").setText("2540000");
		host.tapTitle(R.id.titlebar_btn_other);
		assertTrue(PageHost.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
		for (String[] adjustment : new String[][] { { "张三(2026-12-10)", "改面积" }, { "张三(2026-12-12)", "改面积" }, { "张三(2026-12-13)", "改价" } }) {
			assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains(adjustment[0])));
			assertTrue(host.tapRow(adjustment[0]));
			assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("变更信息")));
			assertTrue(MobilePages.screen(), MobilePages.current() instanceof AdjustDetailFragment && MobilePages.screen().contains("变更类型|" + adjustment[1] + "|"));
			MobilePages.current().back();
			MobilePages.settle();
		}
	}

	/** B2 -> B3: a row of the adjustment records opens that adjustment's report (the row handed over in the backup node). */
	@Test
	public void tappingAnAdjustmentOpensItsReport() {
		host.open(AdjustRecordFragment.class, new DataHolder());
		assertTrue(host.waitForText("陈先生"));
		assertTrue(host.tapRow("陈先生"));
		assertTrue(host.screen(), host.waitForText("变更信息"));
		assertNotNull(host.current(AdjustDetailFragment.class));
		String screen = host.screen();
		assertTrue(screen, screen.contains("变更报告") && screen.contains("变更类型") && screen.contains("变更日期"));
	}

	/** B3 from the main screen's 变更记录 tile: the adjustment report shows a type-2 item (变更日期) as read-only text and switches type-4/5 items (变更后价格) to numeric input. */
	@Test
	public void adjustmentReportShowsTextItemsAndNumericInputs() {
		MobilePages.main();
		android.widget.AdapterView<?> tiles = MobilePages.firstList(MobilePages.current().getView());
		for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
			View tile = tiles.getAdapter().getView(i, null, tiles);
			if (PageHost.texts(tile).contains("变更记录|")) tiles.performItemClick(tile, i, i);
		}
		assertTrue(PageHost.waitFor(() -> MobilePages.screen().contains("陈先生")));
		for (int i = 0; i < MobilePages.rowCount(); i++) {
			if (PageHost.texts(MobilePages.row(i)).contains("陈先生")) MobilePages.row(i).performClick();
		}
		assertTrue(PageHost.waitFor(() -> MobilePages.screen().contains("变更信息")));
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof AdjustDetailFragment);
		View date = valueOf("变更日期");
		assertTrue(String.valueOf(date), date instanceof TextView && !(date instanceof EditText) && !date.hasOnClickListeners());
		assertNull(((TextView) date).getHint());
		View price = valueOf("变更后价格");
		assertTrue(String.valueOf(price), price instanceof EditText);
		assertEquals(android.text.InputType.TYPE_CLASS_PHONE, ((EditText) price).getInputType());
	}

	/** The value view of the report row labelled so (FormBuilder's row: the label, then the value in a layout). */
	private View valueOf(String label) {
		View row = rowOf(MobilePages.current().getView(), label);
		if (row == null) throw new AssertionError("no row " + label + ": " + MobilePages.screen());
		return ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0);
	}

	private static View rowOf(View v, String label) {
		if (v instanceof android.widget.TableRow && ((ViewGroup) v).getChildAt(0) instanceof TextView
				&& label.contentEquals(((TextView) ((ViewGroup) v).getChildAt(0)).getText())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = rowOf(((ViewGroup) v).getChildAt(i), label);
			if (found != null) return found;
		}
		return null;
	}

	/** A2: the deal report of 销售记录's row, with its 附件信息 section (the server's files of that deal). */
	private void openDealReport(String contractNo) {
		host.open(SalesRecordFragment.class, new DataHolder());
		assertTrue(host.screen(), host.waitForText(contractNo));
		assertTrue(host.tapRow(contractNo));
		assertTrue(host.screen(), host.waitForText("附件信息"));
		assertNotNull(host.current(ContractOperationFragment.class));
	}

	/** The 附件信息 section of the deal report (its title, "+" and picture grid). */
	private View attachments() {
		View v = titled(host.current().getView(), "附件信息");
		if (v == null) throw new AssertionError("no 附件信息 section: " + host.screen());
		while (v.findViewById(R.id.item_content) == null) v = (View) v.getParent();
		return v;
	}

	private static View titled(View v, String title) {
		if (v.getId() == R.id.item_title && title.contentEquals(((TextView) v).getText())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = titled(((ViewGroup) v).getChildAt(i), title);
			if (found != null) return found;
		}
		return null;
	}

	/** A13: a picture of the deal report's 附件信息 opens the viewer with its name, which, when allowed, deletes it on the server. */
	@Test
	public void attachmentViewerDeletesThePictureOnTheServer() {
		openDealReport("HT-CT02");
		assertTrue(file("FL01"));
		com.cyrotor.cces.Screens.clickUp(com.cyrotor.cces.Screens.find(attachments(), "合同首页.jpg"));
		PageHost.idle(500);
		assertNotNull(host.current(PictureListFragment.class));
		assertTrue(host.screen(), host.screen().contains("合同首页.jpg"));
		View delete = host.activity.findViewById(R.id.titlebar_btn_other);
		assertEquals(View.VISIBLE, delete.getVisibility());

		delete.performClick();
		assertTrue(String.valueOf(PageHost.confirmDialog()).contains("是否确认删除？"));
		assertTrue(PageHost.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(file("FL01"));
	}

	/** The activity the app started last, built as the system would. */
	private static android.app.Activity started() throws Exception {
		android.content.Intent i = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		android.app.Activity a = org.robolectric.Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(android.app.Activity.class), i).setup().get();
		PageHost.idle(800);
		return a;
	}

	/** A12 新增附件 from the main screen (我的 → 消息 → 成交通知 → the message's deal report on the second host): the "+" of its 附件信息 opens the server's NewFile form; a picture is required, then the one picked from the gallery is uploaded. */
	@Test
	public void addingAnAttachmentNeedsAPictureThenUploadsIt() throws Exception {
		MobilePages.main();
		MobilePages.tab("我的");
		MobilePages.click("消息");
		android.app.Activity sessions = started();
		assertTrue(PageHost.waitFor(() -> PageHost.texts(sessions.getWindow().getDecorView()).contains("成交通知")));
		android.widget.AdapterView<?> rows = MobilePages.firstList(sessions.getWindow().getDecorView());
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (PageHost.texts(row).contains("成交通知")) row.performClick();
		}
		host = PageHost.of((com.cyrotor.cces.mobile.MainActForSecond) started());
		assertTrue(host.screen(), host.waitForText("阳光花园3-1201已成交"));
		assertTrue(host.tapRow("阳光花园3-1201已成交"));
		assertTrue(host.screen(), host.waitForText("附件信息"));
		assertNotNull(host.current(ContractOperationFragment.class));
		attachments().findViewById(R.id.item_btn).performClick();
		PageHost.idle(500);
		AttachmentPage page = host.current(AttachmentPage.class);
		assertNotNull(host.screen(), page);
		assertTrue(host.screen(), host.screen().contains("新增附件") && host.screen().contains("附件类型"));
		DataNode newFile = page.getMyData().getBackup().getChild("ROW");
		assertEquals("CT01", newFile.getRawValue("ContractID"));

		host.tapTitle(R.id.titlebar_btn_other);
		assertEquals("请先选择或拍摄照片！", ShadowToast.getTextOfLatestToast());

		byte[] picture = AdjustTest.pickFromGallery(host);
		java.io.File file = new java.io.File(newFile.getRawValue("FileAddress"));
		assertEquals(newFile.getRawValue("FileID") + ".jpg", file.getName());
		assertTrue(java.util.Arrays.equals(picture, java.nio.file.Files.readAllBytes(file.toPath())));
		host.tapTitle(R.id.titlebar_btn_other);
		assertTrue(PageHost.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("1", newFile.getRawValue("BeingState"));
	}

	/** Whether the contract's adjustment form (its attachments) still lists the file. */
	private static boolean file(String id) {
		return App.sessionManager.editContractAdjustInfo("{\"ContractID\":\"CT02\"}", App.buildUserParams()).getData().toJsonString().contains("\"" + id + "\"");
	}
}
