package com.cyrotor.cces.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17 更多 (MoreFragment): binding and unbinding WeChat, its entries to the account pages, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	@Before
	public void setUp() throws Exception {
		StandInSession.logInAsAgent();
		// The page is settled before any test runs so that its rows are laid out and can be
		// clicked.
		MobilePages.start().to(MoreFragment.class, null);
		MobilePages.settle();
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
		// authCode is static and outlives the test, so it is reset to null here.
		WXEntryActivity.authCode = null;
	}

	/** J17: back from WeChat with its code, the account is bound and the row says so; unbinding after the confirm clears it. */
	@Test
	public void bindAndUnbindWeChat() {
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("绑定微信"));
		// Setting the static code and then leaving and returning to the page is how the test
		// simulates coming back from WeChat; the page reads the code on its return.
		WXEntryActivity.authCode = "wx-union-9";
		MobilePages.leaveAndReturn();
		assertTrue(MobilePages.waitFor(() -> MobilePages.screen().contains("解除微信绑定")));
		// A new log-in reads the account from the server, so this shows the union id was stored
		// there and not only on screen.
		assertEquals("wx-union-9", StandInSession.logIn("zhangsan", "123456").getObj().getValueOrEmpty("WeiXinUnionid"));
		// The page clears the code after using it, so a later return cannot bind the account
		// again.
		assertNull("the code is used once", WXEntryActivity.authCode);

		MobilePages.view(R.id.layout_weixin).performClick();
		MobilePages.clickInDialog("确定");
		assertTrue(MobilePages.waitFor(() -> !MobilePages.screen().contains("解除微信绑定")));
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("绑定微信"));
		// After unbinding, the local login info has no value and the server's record gives back an
		// empty string.
		assertTrue(com.cyrotor.cces.App.loginInfo.isEmpty("WeiXinUnionid"));
		assertEquals("", StandInSession.logIn("zhangsan", "123456").getObj().getValueOrEmpty("WeiXinUnionid"));
	}

	/** The rows open the account pages; logging out after the confirm opens the log-in screen. */
	@Test
	public void theRowsOpenTheirPagesAndLogOutGoesToLogIn() {
		MobilePages.view(R.id.layout_change_pwd).performClick();
		MobilePages.settle();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof ChangePwdAct);
		// The title bar's left button goes back to More, where the next row is then found.
		MobilePages.current().getView().findViewById(R.id.titlebar_btn_left).performClick();
		MobilePages.settle();
		MobilePages.view(R.id.layout_feedback).performClick();
		MobilePages.settle();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof com.cyrotor.cces.mobile.account.FeedbackAct);
		MobilePages.current().getView().findViewById(R.id.titlebar_btn_left).performClick();
		MobilePages.settle();

		MobilePages.view(R.id.layout_logout).performClick();
		MobilePages.clickInDialog("确定");
		// Logging out starts LoginAct through the activity rather than the page host, so the test
		// reads the started intent from the activity's shadow.
		Intent next = shadowOf(MobilePages.activity()).getNextStartedActivity();
		assertEquals(LoginAct.class.getName(), next.getComponent().getClassName());
	}

	/** J17 头像: the cropped picture is uploaded; the account's picture is then the one uploaded, and its address serves those bytes. */
	@Test
	public void anUploadedHeadPictureIsServedBack() throws Exception {
		// The bytes are arbitrary; they are compared byte for byte after the upload and download,
		// so any change along the way fails the test.
		byte[] picture = { (byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, '\r', '\n', '-', '-', (byte) 0xe4, (byte) 0xbd, 7 };
		java.io.File crop = com.alvafen.image.ImageFileUtil.getCropFile();
		crop.getParentFile().mkdirs();
		java.nio.file.Files.write(crop.toPath(), picture);
		// The head address before the upload; the test waits for it to change.
		String before = com.cyrotor.cces.App.loginInfo.getValueOrEmpty("HeadPicUrl");
		// Hands the page an OK result with request code 901, which it answers by uploading the
		// crop file written above.
		MobilePages.current().onActivityResult(901, android.app.Activity.RESULT_OK, null);
		assertTrue(MobilePages.waitFor(() -> !before.equals(com.cyrotor.cces.App.loginInfo.getValueOrEmpty("HeadPicUrl"))));
		String url = com.cyrotor.cces.App.loginInfo.getValueOrEmpty("HeadPicUrl");
		java.io.File got = java.io.File.createTempFile("head", ".png");
		// Fetches the new address with the app's own loader into a temp file.
		new com.cyrotor.cces.async.BitmapLoadTask(com.cyrotor.cces.App.getContext()).downloadFile(url, got.getPath());
		org.junit.Assert.assertArrayEquals(url, picture, java.nio.file.Files.readAllBytes(got.toPath()));
		assertEquals(url, StandInSession.logIn("zhangsan", "123456").getObj().getValueOrEmpty("HeadPicUrl"));
	}
}
