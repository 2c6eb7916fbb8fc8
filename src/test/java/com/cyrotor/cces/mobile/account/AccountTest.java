package com.cyrotor.cces.mobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.mobile.MobilePages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account pages: J20 change the mobile number (设置's 修改号码), J21 send feedback. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private MobilePages.HostPage host;

	@Before
	public void setUp() throws Exception {
		StandInSession.logInAsAgent();
		host = MobilePages.start();
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	private static TextView field(int id) {
		return (TextView) MobilePages.view(id);
	}

	/** The 设置 page, opened from the main screen's 我的 tab. */
	private static String settings() {
		MobilePages.main();
		MobilePages.tab("我的");
		MobilePages.view(R.id.inner_btn_setting).performClick();
		MobilePages.settle();
		return MobilePages.screen();
	}

	/**
	 * J20: 设置's 修改号码 row shows the account's number and opens the page, which shows the stored one; an empty one is
	 * refused; a new one is stored and the page closes; after a new log-in the row shows the new number.
	 */
	@Test
	public void changeTheMobileNumber() {
		String shown = settings();
		assertTrue(shown, shown.contains("修改号码|13800000001|"));
		MobilePages.click("修改号码");
		assertTrue(MobilePages.waitFor(() -> "13800000001".equals(field(R.id.edt_mobile).getText().toString())));
		field(R.id.edt_mobile).setText("");
		MobilePages.view(R.id.btn_change).performClick();
		assertEquals(field(R.id.edt_mobile).getHint().toString(), MobilePages.toast());

		field(R.id.edt_mobile).setText("13911112222");
		MobilePages.view(R.id.btn_change).performClick();
		assertTrue(MobilePages.waitFor(() -> !(MobilePages.current() instanceof ChangeMobileAct)));
		StandInSession.logIn("zhangsan", "123456");
		shown = settings();
		assertTrue(shown, shown.contains("修改号码|13911112222|"));
	}

	/** J21: empty feedback is refused and the page stays; written feedback is sent and the page closes with the server's answer. */
	@Test
	public void sendFeedback() {
		host.to(FeedbackAct.class, null);
		MobilePages.settle();
		MobilePages.view(R.id.btn_send).performClick();
		assertEquals(field(R.id.edt_feedback).getHint().toString(), MobilePages.toast());
		assertTrue(MobilePages.current() instanceof FeedbackAct);

		field(R.id.edt_feedback).setText("希望增加夜间模式");
		MobilePages.view(R.id.btn_send).performClick();
		assertTrue(MobilePages.waitFor(() -> MobilePages.current() instanceof MobilePages.HostPage));
		assertEquals("保存成功", MobilePages.toast());
	}
}
