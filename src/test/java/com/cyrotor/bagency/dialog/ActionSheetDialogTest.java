/*
 * Opens the image sheet for a picture URL through ActionSheetDialog.shareImage, waits for it to
 * appear, and then checks both of its actions. One path saves the image and checks the toast; the
 * other sends the image and checks the chooser intent that is started.
 */
package com.cyrotor.bagency.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyrotor.bagency.Shell;
import com.cyrotor.cces.StandInSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J27: the image sheet a web page opens (cces MyWebFragment): download, then send or save. */
@RunWith(RobolectricTestRunner.class)
public class ActionSheetDialogTest {
	@Before
	public void setUp() throws Exception {
		Shell.start();
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	@Test
	public void downloadedImageIsSentOrSaved() {
		ActionSheetDialog.shareImage(Shell.activity(), Shell.activity().getSupportFragmentManager(), "http://apphub.example/gzweb/qr.png");
		assertTrue(Shell.waitFor(() -> Shell.dialog().contains("保存图片")));
		String sheet = Shell.dialog();
		assertTrue(sheet, sheet.contains("发送给朋友"));
		assertTrue(sheet, sheet.contains("识别二维码"));
		Shell.clickInDialog("保存图片");
		// Saving closes the sheet, so the sheet is opened again below before it is sent.
		assertEquals("图片已保存到 acme/CCES/save 文件夹", Shell.toast());

		ActionSheetDialog.shareImage(Shell.activity(), Shell.activity().getSupportFragmentManager(), "http://apphub.example/gzweb/qr.png");
		assertTrue(Shell.waitFor(() -> Shell.dialog().contains("发送给朋友")));
		Shell.clickInDialog("发送给朋友");
		// Sending wraps an ACTION_SEND intent that carries the image as EXTRA_STREAM inside a
		// system chooser intent.
		Intent sent = shadowOf(Shell.activity()).getNextStartedActivity();
		assertNotNull(sent);
		assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
		Intent inner = sent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, inner.getAction());
		assertNotNull(inner.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
