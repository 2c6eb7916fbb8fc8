package com.cyrotor.cces.mobile.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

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

/** B1 新增变更: the adjustment editor for a deal, as the sales record menu opens it (toFragment with the row as _Data). */
@RunWith(RobolectricTestRunner.class)
public class AdjustTest {
	private PageHost host;
	private AdjustFragment page;

	@Before
	public void openEditor() throws Exception {
		StandInSession.logInAsAgent();
		DataNode contract = new DataNode();
		contract.putValue("ContractID", "CT02");
		contract.putValue("PropertyID", "PR-CT02");
		DataHolder holder = new DataHolder();
		holder.putBackup("_Data", contract);
		host = PageHost.start();
		page = host.open(AdjustFragment.class, holder);
		assertTrue(host.screen(), host.waitForText("成交日期"));
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	/** The form is loaded once: an edit survives a visit to the 变前业绩 page and back, and is not replaced by a reload. */
	@Test
	public void editorLoadsTheDealsFormOnceAndKeepsEditsAcrossAChildPage() {
		String screen = host.screen();
		assertTrue(screen, screen.contains("2026-12-08") && screen.contains("HT-CT02"));
		EditText price = priceField();
		assertEquals("2600000", price.getText().toString());
		price.setText("2500000");

		host.activity.findViewById(R.id.titlebar_btn_other2).performClick();
		assertTrue(host.screen(), host.waitForText("合同信息"));
		assertNotNull(host.current(ContractOperationFragment.class));
		host.activity.findViewById(R.id.titlebar_btn_left).performClick();
		PageHost.idle(1500);

		assertNotNull(host.current(AdjustFragment.class));
		assertEquals("2500000", priceField().getText().toString());
	}

	/** A select row's picker opens in the host's pull-up container (the activity's content layout) and lists the server's options. */
	@Test
	public void selectRowOpensItsPickerInTheHostsPullUpContainer() {
		android.widget.FrameLayout container = (android.widget.FrameLayout) host.activity.findViewById(R.id.pullupmenu);
		int before = container.getChildCount();
		host.tapRowField("变更类型");
		assertTrue(PageHost.waitFor(() -> PageHost.texts(container).contains("改价")));
		assertTrue(container.getChildCount() > before);
		assertTrue(PageHost.texts(container), PageHost.texts(container).contains("请选择变更类型"));
	}

	/**
	 * A4 二级市场本楼盘成交: the section's "+" opens the allocation page with the deal's price (RIM) handed over in the backup node;
	 * an amount gives its point of the price, and the confirmed row shows in the adjustment's table.
	 */
	@Test
	public void allocatingAnAchievementRowComputesItsPointAndListsItInTheTable() {
		host.tapRowField("本楼盘成交分配");
		assertTrue(host.screen(), host.waitForText("二级市场本楼盘成交"));
		assertNotNull(host.current(DealCommissionPage.class));
		assertTrue(host.screen(), host.screen().contains("2600000"));
		host.field("业绩金额").setText("26000");
		assertEquals(1d, Double.parseDouble(host.field("业绩点数").getText().toString()), 1e-9);
		assertEquals(0.01d, Double.parseDouble(host.field("成交单数").getText().toString()), 1e-9);

		host.tapTitle(R.id.titlebar_btn_other);
		PageHost.idle(1000);
		assertNotNull(host.current(AdjustFragment.class));
		assertTrue(host.screen(), host.screen().contains("26000"));
	}

	/** A4 二级市场转介成交: a 顾问业绩 typed while 业绩金额 is still empty gives a zero 顾问比例 instead of a crash. */
	@Test
	public void aConsultantAmountBeforeTheRealAmountGivesAZeroRatio() {
		host.tapRowField("二级市场转介成交分配");
		assertTrue(host.screen(), PageHost.waitFor(() -> host.current() instanceof SecondMarketDealFragment));
		host.field("顾问业绩").setText("1000");
		assertEquals(0d, Double.parseDouble(host.field("顾问比例").getText().toString()), 1e-9);
	}

	/** A4: each allocation table's "+" opens its own page (二级市场转介成交, 三级市场转介成交, 外部转介, or the generic 表格录入). */
	@Test
	public void eachAllocationTableOpensItsPage() {
		Object[][] tables = { { "二级市场转介成交分配", SecondMarketDealFragment.class }, { "三级市场转介成交分配", CommissionPage.class },
				{ "外部转介分配", CommissionFragment.class }, { "奖金分配", TableEntryPage.class } };
		for (Object[] table : tables) {
			host.tapRowField((String) table[0]);
			assertTrue(host.screen(), PageHost.waitFor(() -> ((Class<?>) table[1]).isInstance(host.current())));
			// the market pages head with the deal's price (their RIM), the generic page has none
			assertTrue(host.screen(), host.screen().contains("2600000") != (table[1] == TableEntryPage.class));
			host.tapTitle(R.id.titlebar_btn_left);
			PageHost.idle(800);
			assertNotNull(host.current(AdjustFragment.class));
		}
	}

	/** D2: a form attachment's thumbnail shows the picture the server serves and opens the picture viewer titled with its type. */
	@Test
	public void tappingAFormAttachmentOpensTheViewer() {
		android.widget.ImageView thumb = PageHost.find(thumbnails().get(0), android.widget.ImageView.class);
		assertTrue(PageHost.waitFor(() -> thumb.getDrawable() instanceof android.graphics.drawable.BitmapDrawable));
		int width = ((android.graphics.drawable.BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth();
		assertTrue("the server's picture, sampled down to the thumbnail: " + width, width <= com.cyrotor.cces.mobile.form.AttachmentField.itemSize);
		thumbnails().get(0).performClick();
		PageHost.idle(1000);
		assertNotNull(host.current(PictureViewerFragment.class));
		assertTrue(host.screen(), host.screen().contains("合同首页"));
	}

	/** D1: the attachment grid's "+" opens the photo page on a copy of the template; a photo picked from the gallery is added as a new upload. */
	@Test
	public void addingAPhotoToAFormAppendsANewUploadToTheGrid() throws Exception {
		assertEquals(1, thumbnails().size());
		View add = addCell();
		add.performClick();
		PageHost.idle(1000);
		PhotoAttachment photo = host.current(PhotoAttachment.class);
		assertNotNull(photo);
		assertTrue(host.screen(), host.screen().contains("新增附件"));
		byte[] picture = pickFromGallery(host);
		DataNode row = photo.getMyData().getBackup().getChild("ROW");
		host.tapTitle(R.id.titlebar_btn_other);
		PageHost.idle(1000);

		assertNotNull(host.current(AdjustFragment.class));
		assertEquals(2, thumbnails().size());
		assertEquals("1", row.getRawValue("BeingState"));
		java.io.File file = new java.io.File(com.cyrotor.cces.mobile.form.FormAdapter.findRowByField(row.getChildren("Obj"), "FilePath").getRawValue("V1"));
		assertEquals(row.getRawValue("FileID") + ".jpg", file.getName());
		assertTrue(java.util.Arrays.equals(picture, java.nio.file.Files.readAllBytes(file.toPath())));
	}

	/** Taps the photo page's gallery button; the gallery answers the host with a picture (a content address with no file path); returns its bytes. */
	static byte[] pickFromGallery(PageHost host) {
		android.widget.ImageView button = null;
		for (View v : host.current().getView().getTouchables()) {
			android.graphics.drawable.Drawable d = v instanceof android.widget.ImageView ? ((android.widget.ImageView) v).getDrawable() : null;
			if (d != null && org.robolectric.Shadows.shadowOf(d).getCreatedFromResId() == R.drawable.btn_pick_photo) button = (android.widget.ImageView) v;
		}
		button.performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = org.robolectric.Shadows.shadowOf(host.activity).getNextStartedActivityForResult();
		assertEquals(android.content.Intent.ACTION_PICK, asked.intent.getAction());
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		android.net.Uri uri = android.net.Uri.parse("content://media/external/images/media/" + System.nanoTime());
		org.robolectric.Shadows.shadowOf(host.activity.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(out.toByteArray()));
		org.robolectric.Shadows.shadowOf(host.activity).receiveResult(asked.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(uri));
		PageHost.idle(500);
		return out.toByteArray();
	}

	/** The grid's picture cells (they take a long press to delete); the "+" cell does not. */
	private java.util.List<View> thumbnails() {
		java.util.List<View> out = new java.util.ArrayList<View>();
		collectCells(PageHost.find(host.current().getView(), com.cyrotor.cces.mobile.form.AttachmentField.class), out, true);
		return out;
	}

	private View addCell() {
		java.util.List<View> out = new java.util.ArrayList<View>();
		collectCells(PageHost.find(host.current().getView(), com.cyrotor.cces.mobile.form.AttachmentField.class), out, false);
		return out.get(out.size() - 1);
	}

	private static void collectCells(View v, java.util.List<View> out, boolean pictures) {
		if (v.hasOnClickListeners() && v instanceof android.widget.FrameLayout && v.isLongClickable() == pictures) out.add(v);
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collectCells(((android.view.ViewGroup) v).getChildAt(i), out, pictures);
		}
	}

	/** Date rules before the form's own checks, then the form's pattern check, then the save. */
	@Test
	public void saveChecksTheAdjustDateAgainstDealDateAndTodayThenSaves() {
		setValue("AdjustDate", "2026-12-01");
		save();
		assertEquals("变更日期不能小于成交日期！", ShadowToast.getTextOfLatestToast());

		setValue("AdjustDate", "2099-01-01");
		save();
		assertEquals("变更日期不能大于当前日期！", ShadowToast.getTextOfLatestToast());

		setValue("AdjustDate", "2026-12-11");
		priceField().setText("abc");
		save();
		assertEquals("楼价有误！", ShadowToast.getTextOfLatestToast());

		priceField().setText("2500000");
		save();
		assertTrue(PageHost.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(host.activity.isFinishing());
		// the deal itself stays audited; the new adjustment lists in 变更记录 (home tile) under the deal's agent, and opens
		assertEquals("1", PageHost.contract("CT02").getRawValue("FlagAudit"));
		MobilePages.main();
		PageHost.tile("变更记录");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("2500000|98|阳光花园5-0802|34000|张三(2026-12-11)|待审核|HT-CT02")));
		assertTrue(MobilePages.screen().contains("2550000"));
		for (int i = 0; i < MobilePages.rowCount(); i++) {
			if (PageHost.texts(MobilePages.row(i)).contains("2026-12-11")) MobilePages.row(i).performClick();
		}
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("变更信息")));
		assertTrue(MobilePages.screen(), MobilePages.current() instanceof AdjustDetailFragment && MobilePages.screen().contains("2500000"));
	}

	private void save() {
		host.activity.findViewById(R.id.titlebar_btn_other).performClick();
		PageHost.idle(300);
	}

	/** What the date picker writes: the row's V1. */
	private void setValue(String field, String value) {
		for (DataNode row : host.current(AdjustFragment.class).getMyData().getExtra().getChildren("Obj")) {
			if (field.equals(row.getRawValue("FD1"))) row.putValue("V1", value);
		}
	}

	private EditText priceField() {
		View root = host.current(AdjustFragment.class).getView();
		return findEdit(root);
	}

	private static EditText findEdit(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				EditText e = findEdit(g.getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}
}
