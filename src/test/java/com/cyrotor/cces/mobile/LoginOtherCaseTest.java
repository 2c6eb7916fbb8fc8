package com.cyrotor.cces.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The log-in screen's other cases (LoginForOtherCaseAct): J5 bind WeChat to an account, J6 register, J7 reset the password. */
@RunWith(RobolectricTestRunner.class)
public class LoginOtherCaseTest {
	private Activity act;

	@Before
	public void setUp() throws Exception {
		StandInSession.startServer();
		StandInSession.chooseCity("020");
		StandInSession.useDevice("device-e001");
		// a fresh process: nobody logged in, no log-in left pending (other tests of this JVM leave both set)
		LoginFragment.setPendingLoginResult(false, null, null);
		App.empID = "";
		App.loginInfo = null;
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	/** Opens the screen as the log-in screen does (extra TYPE_NAME, and __Data for binding). */
	private void open(String type, DataNode data) {
		Intent intent = new Intent(App.getContext(), LoginForOtherCaseAct.class);
		intent.putExtra("TYPE_NAME", type);
		if (data != null) intent.putExtra("__Data", data);
		act = Robolectric.buildActivity(LoginForOtherCaseAct.class, intent).setup().get();
		MobilePages.settle();
	}

	private void type(int id, String text) {
		((TextView) act.findViewById(id)).setText(text);
	}

	private void tap(int id) {
		act.findViewById(id).performClick();
		MobilePages.settle();
	}

	/** Whether the screen's SMS request was answered: its button counts down to the next one. */
	private boolean smsSent() {
		return ((TextView) act.findViewById(R.id.btn_send_sms)).getText().toString().contains("秒后重新获取");
	}

	/** A verification code for the mobile, as the server's answer to the app's own client gives it (the SMS goes to the phone). */
	private static String code(String mobile) {
		DataNode ask = new DataNode();
		ask.putValue("Mobile", mobile);
		String sent = App.sessionManager.getVerificationCodeInfo(ask.toJsonString()).getMessage();
		return sent.substring(sent.lastIndexOf('：') + 1);
	}

	/** The account as the server gives it when the app asks for its log-in by that account. */
	private static String weChatOf(String logonId, String password) {
		return StandInSession.logIn(logonId, password).getObj().getValueOrEmpty("WeiXinUnionid");
	}

	/** J6: a new account is registered with the SMS code after the checks; it then awaits approval. */
	@Test
	public void registerANewAccountWithTheSmsCode() {
		open("TYPE_REGISTER", null);
		type(R.id.edt_mobile, "1390000000");
		tap(R.id.btn_send_sms);
		assertEquals("请输入正确的电话号码！", MobilePages.toast());
		type(R.id.edt_mobile, "13900000009");
		type(R.id.edt_uname, "赵六");
		tap(R.id.btn_send_sms);
		assertTrue(MobilePages.toast() + "/" + MobilePages.dialog(), MobilePages.waitFor(this::smsSent));

		type(R.id.edt_pwd_new, "888888");
		type(R.id.edt_pwd_confirm, "888889");
		type(R.id.edt_verification_code, code("13900000009"));
		tap(R.id.btn_change_pwd);
		assertEquals("两次密码不一致，请确认！", MobilePages.toast());
		type(R.id.edt_pwd_confirm, "888888");
		((CheckBox) act.findViewById(R.id.chk_clause)).setChecked(false);
		tap(R.id.btn_change_pwd);
		assertEquals("请同意并阅读使用条款和隐私政策！", MobilePages.toast());
		assertEquals("用户名或密码错误！", StandInSession.logIn("13900000009", "888888").getMessage());

		((CheckBox) act.findViewById(R.id.chk_clause)).setChecked(true);
		tap(R.id.btn_change_pwd);
		assertTrue(MobilePages.dialog(), MobilePages.dialog().contains("广州"));
		MobilePages.clickInDialog("确定");
		assertTrue(MobilePages.waitFor(() -> MobilePages.dialog().contains("注册成功")));
		assertEquals("a new account waits for approval", "账号待审核，请联系管理员！", StandInSession.logIn("13900000009", "888888").getMessage());
	}

	/** J7: the password is reset with the SMS code; a wrong code changes nothing; the new password then logs in. */
	@Test
	public void resetThePasswordWithTheSmsCode() {
		open("TYPE_FIND_PWD", null);
		type(R.id.edt_mobile, "13800000001");
		type(R.id.edt_uname, "zhangsan");
		tap(R.id.btn_send_sms);
		assertTrue(MobilePages.waitFor(this::smsSent));
		type(R.id.edt_pwd_new, "777777");
		type(R.id.edt_pwd_confirm, "777777");
		type(R.id.edt_verification_code, "000000"); // the codes sent have six digits from 100000 up
		tap(R.id.btn_change_pwd);
		assertTrue(MobilePages.waitFor(() -> (MobilePages.dialog() + MobilePages.toast()).contains("验证码错误")));
		assertFalse(act.isFinishing());

		type(R.id.edt_verification_code, code("13800000001"));
		tap(R.id.btn_change_pwd);
		assertTrue(MobilePages.waitFor(() -> act.isFinishing()));
		assertEquals("密码已重置，请重新登录！", MobilePages.toast());
		assertFalse(StandInSession.logIn("zhangsan", "123456").isSuccess());
		assertTrue(StandInSession.logIn("zhangsan", "777777").isSuccess());
	}

	/** J5: a WeChat id not yet bound is bound to the account whose name and password are given; a wrong password binds nothing. */
	@Test
	public void bindWeChatToAnExistingAccount() {
		DataNode weixin = new DataNode();
		weixin.putValue("WeiXinUnionid", "wx-union-1");
		weixin.putValue("WeiXinNickname", "小张");
		open("TYPE_WeixinBinding", weixin);
		type(R.id.edt_uname, "zhangsan");
		type(R.id.edt_pwd, "000000");
		tap(R.id.btn_binding);
		MobilePages.clickInDialog("确定");
		assertTrue(MobilePages.waitFor(() -> (MobilePages.dialog() + MobilePages.toast()).contains("用户名或密码错误")));
		assertEquals("", weChatOf("zhangsan", "123456"));

		type(R.id.edt_pwd, "123456");
		tap(R.id.btn_binding);
		MobilePages.clickInDialog("确定");
		assertTrue(MobilePages.waitFor(() -> act.isFinishing()));
		assertEquals("wx-union-1", weChatOf("zhangsan", "123456"));
		DataNode wx = new DataNode();
		wx.putValue("WeiXinUnionid", "wx-union-1");
		wx.putValue("companyPath", "020");
		wx.putValue("MachineCode", App.getDeviceId3(App.getContext()));
		assertTrue(App.sessionManager.getUserLoginByWeiXin(wx.toJsonString(), App.buildUserParams()).isSuccess());
	}
	/** J5: the binding screen re-created (a rotation) still binds the WeChat id it was opened with. */
	@Test
	public void bindingSurvivesTheScreenBeingRecreated() {
		DataNode weixin = new DataNode();
		weixin.putValue("WeiXinUnionid", "wx-union-3");
		open("TYPE_WeixinBinding", weixin);
		org.robolectric.android.controller.ActivityController<?> controller = com.cyrotor.cces.Screens.controller(act);
		controller.recreate();
		act = controller.get();
		MobilePages.settle();
		type(R.id.edt_uname, "zhangsan");
		type(R.id.edt_pwd, "123456");
		tap(R.id.btn_binding);
		MobilePages.clickInDialog("确定");
		assertTrue(MobilePages.waitFor(() -> act.isFinishing()));
		assertEquals("wx-union-3", weChatOf("zhangsan", "123456"));
	}

	/** Waits for the next screen the app starts and returns its intent, or null. */
	private static Intent nextStarted() {
		Intent[] found = new Intent[1];
		MobilePages.waitFor(() -> (found[0] = org.robolectric.Shadows.shadowOf((android.app.Application) App.getContext()).getNextStartedActivity()) != null);
		return found[0];
	}

	/** J5: on the binding screen reached from the log-in screen, the city row opens the city list; the city picked is the one the account is bound in. */
	@Test
	public void bindingScreenPicksTheCity() {
		com.cyrotor.cces.wxapi.WXEntryActivity.authCode = "wx-new-2";
		Robolectric.buildActivity(LoginAct.class).setup();
		Intent bind = nextStarted();
		while (bind != null && !LoginForOtherCaseAct.class.getName().equals(bind.getComponent().getClassName())) bind = nextStarted();
		assertTrue(MobilePages.toast() + MobilePages.dialog(), bind != null);
		act = Robolectric.buildActivity(LoginForOtherCaseAct.class, bind).setup().get();
		MobilePages.settle();
		TextView city = (TextView) act.findViewById(R.id.tv_city);
		assertEquals("广州", city.getText().toString());

		tap(R.id.tv_city);
		android.widget.AdapterView<?> cities = MobilePages.firstList(act.findViewById(R.id.pullupmenu));
		assertTrue(MobilePages.waitFor(() -> MobilePages.texts(cities).contains("总部")));
		assertTrue(MobilePages.texts(cities), MobilePages.texts(cities).contains("广州"));
		com.cyrotor.cces.Screens.pickRow(cities, "总部");
		assertEquals("总部", city.getText().toString());

		type(R.id.edt_uname, "zhangsan");
		type(R.id.edt_pwd, "123456");
		tap(R.id.btn_binding);
		assertTrue(MobilePages.dialog(), MobilePages.dialog().contains("您的账号将绑定到：总部"));
	}

	/** J4: back from WeChat with a code no account holds, the binding screen opens with it; with a bound one (zhaoliu's), the main screen. */
	@Test
	public void logInWithWeChat() throws Exception {
		com.cyrotor.cces.wxapi.WXEntryActivity.authCode = "wx-new-1";
		org.robolectric.android.controller.ActivityController<LoginAct> login = Robolectric.buildActivity(LoginAct.class).setup();
		Intent bind = nextStarted();
		while (bind != null && !LoginForOtherCaseAct.class.getName().equals(bind.getComponent().getClassName())) bind = nextStarted();
		assertTrue(MobilePages.toast() + MobilePages.dialog(), bind != null);
		assertEquals("TYPE_WeixinBinding", bind.getStringExtra("TYPE_NAME"));
		assertEquals("wx-new-1", ((DataNode) bind.getSerializableExtra("__Data")).getRawValue("WeiXinUnionid"));
		assertNull(com.cyrotor.cces.wxapi.WXEntryActivity.authCode);

		StandInSession.useDevice("device-e004");
		com.cyrotor.cces.wxapi.WXEntryActivity.authCode = "wx-bound-4";
		login.pause().stop().restart().start().resume();
		Intent main = nextStarted();
		while (main != null && !MainAct.class.getName().equals(main.getComponent().getClassName())) main = nextStarted();
		assertTrue(String.valueOf(main), main != null);
		assertEquals("E004", App.empID);
	}
}
