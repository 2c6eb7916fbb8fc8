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

/** The account pages opened from 更多: J20 change the mobile number, J21 send feedback. */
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

	/** J20: the page shows the stored number; an empty one is refused; a new one is stored and the page closes. */
	@Test
	public void changeTheMobileNumber() {
		host.to(ChangeMobileAct.class, null);
		assertTrue(MobilePages.waitFor(() -> "13800000001".equals(field(R.id.edt_mobile).getText().toString())));
		field(R.id.edt_mobile).setText("");
		MobilePages.view(R.id.btn_change).performClick();
		assertEquals(field(R.id.edt_mobile).getHint().toString(), MobilePages.toast());

		field(R.id.edt_mobile).setText("13911112222");
		MobilePages.view(R.id.btn_change).performClick();
		assertTrue(MobilePages.waitFor(() -> MobilePages.current() instanceof MobilePages.HostPage));
		// the page reads the number back from the server when opened again
		host.to(ChangeMobileAct.class, null);
		assertTrue(MobilePages.waitFor(() -> "13911112222".equals(field(R.id.edt_mobile).getText().toString())));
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
