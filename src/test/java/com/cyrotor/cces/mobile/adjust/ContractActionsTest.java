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

	/** B3: the adjustment report shows a type-2 item (变更日期) as read-only text and switches type-4/5 items (变更后价格) to numeric input. */
	@Test
	public void adjustmentReportShowsTextItemsAndNumericInputs() {
		host.open(AdjustRecordFragment.class, new DataHolder());
		assertTrue(host.waitForText("陈先生"));
		assertTrue(host.tapRow("陈先生"));
		assertTrue(host.screen(), host.waitForText("变更信息"));
		View date = valueOf("变更日期");
		assertTrue(String.valueOf(date), date instanceof TextView && !(date instanceof EditText) && !date.hasOnClickListeners());
		assertNull(((TextView) date).getHint());
		View price = valueOf("变更后价格");
		assertTrue(String.valueOf(price), price instanceof EditText);
		assertEquals(android.text.InputType.TYPE_CLASS_PHONE, ((EditText) price).getInputType());
	}

	/** The value view of the report row labelled so (FormBuilder's row: the label, then the value in a layout). */
	private View valueOf(String label) {
		View row = rowOf(host.current().getView(), label);
		if (row == null) throw new AssertionError("no row " + label + ": " + host.screen());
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

	/** A13: the attachment viewer shows the tapped picture's name and, when allowed, deletes it on the server. */
	@Test
	public void attachmentViewerDeletesThePictureOnTheServer() {
		DataNode picture = new DataNode();
		picture.putValue("Name", "合同首页.jpg");
		picture.putValue("FileID", "FL01");
		picture.putValue("Value", "http://apphub.example/gzweb/fl01.jpg");
		List<DataNode> list = new ArrayList<DataNode>();
		list.add(picture);
		DataNode group = new DataNode();
		group.putChildren("ListVal", list);
		DataHolder d = new DataHolder();
		d.putBackup("ROW", picture);
		d.putBackupList("List", list);
		d.putBackup("ROWS", group);
		d.putBackup("_OtherData", PageHost.contract("CT02"));
		d.putBackupString("_CanDel", "1");
		assertTrue(file("FL01"));
		host.open(PictureListFragment.class, d);
		assertTrue(host.screen(), host.screen().contains("合同首页.jpg"));
		View delete = host.activity.findViewById(R.id.titlebar_btn_other);
		assertEquals(View.VISIBLE, delete.getVisibility());

		delete.performClick();
		assertTrue(String.valueOf(PageHost.confirmDialog()).contains("是否确认删除？"));
		assertTrue(PageHost.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(file("FL01"));
	}

	/** A12 新增附件: the "+" of 附件信息 hands the server's NewFile row over; a picture is required, then the one picked from the gallery is uploaded. */
	@Test
	public void addingAnAttachmentNeedsAPictureThenUploadsIt() throws Exception {
		DataNode newFile = new DataNode();
		newFile.putValue("ContractID", "CT02");
		newFile.putValue("SaveUrl", "http://apphub.example/gz/SaveContractFile.aspx");
		List<DataNode> rows = new ArrayList<DataNode>();
		for (String[] f : new String[][] { { "FileType", "S", "附件类型", "1", "合同" }, { "FilePath", "L", "路径", "", "" },
				{ "FileID", "L", "编号", "", "" }, { "FileName", "L", "文件名", "", "" } }) {
			DataNode r = new DataNode();
			r.putValue("FD1", f[0]);
			r.putValue("FT", f[1]);
			r.putValue("T", f[2]);
			r.putValue("V1", f[3]);
			r.putValue("V2", f[4]);
			if (f[1].equals("L")) r.putValue("IH", "1");
			rows.add(r);
		}
		newFile.putChildren("List", rows);
		DataHolder h = new DataHolder();
		h.putBackupString("_CurType", "1");
		h.putBackup("ROW", newFile);
		host.open(AttachmentPage.class, h);
		assertTrue(host.screen(), host.screen().contains("新增附件") && host.screen().contains("附件类型"));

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
