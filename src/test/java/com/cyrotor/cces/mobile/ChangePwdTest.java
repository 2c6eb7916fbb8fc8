package com.cyrotor.cces.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.user.PreferenceScope;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J19 修改密码 (ChangePwdAct, opened from 更多). */
@RunWith(RobolectricTestRunner.class)
public class ChangePwdTest {

	@Before
	public void setUp() throws Exception {
		StandInSession.logInAsAgent();
		PreferenceScope.User.putString(App.getContext(), "Username", "zhangsan");
		MobilePages.start().to(ChangePwdAct.class, null);
		MobilePages.settle();
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	private static void fill(String old, String pwd, String confirm) {
		((TextView) MobilePages.view(R.id.edt_pwd)).setText(old);
		((TextView) MobilePages.view(R.id.edt_pwd_new)).setText(pwd);
		((TextView) MobilePages.view(R.id.edt_pwd_confirm)).setText(confirm);
		MobilePages.view(R.id.btn_change_pwd).performClick();
		MobilePages.settle();
	}

	/** J19: the password is changed with the old one; the new one then logs in and the old one no longer does. */
	@Test
	public void changeThePassword() {
		fill("123456", "abc123", "abc123");
		assertTrue(MobilePages.waitFor(() -> MobilePages.current() instanceof MobilePages.HostPage));
		assertEquals("密码修改成功！", MobilePages.toast());
		assertFalse(StandInSession.logIn("zhangsan", "123456").isSuccess());
		assertTrue(StandInSession.logIn("zhangsan", "abc123").isSuccess());
	}

	/** The checks before sending (same as old, confirm differs) and the server's refusal of a wrong old password. */
	@Test
	public void theChecksAndAWrongOldPassword() {
		fill("123456", "123456", "123456");
		assertEquals("新旧密码不能一样，请重新输入新密码！", MobilePages.toast());
		fill("123456", "abc123", "abc124");
		assertEquals("两次密码不一致，请确认！", MobilePages.toast());
		fill("999999", "abc123", "abc123");
		assertTrue(MobilePages.waitFor(() -> (MobilePages.dialog() + MobilePages.toast()).contains("原密码错误")));
		assertTrue(MobilePages.current() instanceof ChangePwdAct);
		assertTrue("the old password still logs in", StandInSession.logIn("zhangsan", "123456").isSuccess());
	}
}
