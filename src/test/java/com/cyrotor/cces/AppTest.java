package com.cyrotor.cces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.JsonParser;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.mobile.LoginAct;
import com.cyrotor.cces.mobile.LoginFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The login state that App.loadLoginInfo fills from the login reply, and the strBaseItem that every request
 * carries from it: the server answers the employee on his authorised device, and a log-in from another is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	@Test
	public void loginReplyFillsTheEmployeeHisEstateRoleAndPermissions() {
		assertTrue(App.isLoggedIn());
		assertEquals("E001", App.empID);
		assertEquals("张三", App.empName);
		assertEquals("020", App.companyPath);
		assertEquals("置业顾问", App.roleName);
		// the first estate of the reply is the current one
		assertEquals("ES01", App.estateID);
		assertEquals("阳光花园", App.currentEstate.getRawValue("estateName"));
		// the role decides the menus: its values are the user config
		assertFalse(App.getRoleValue("UserType").isEmpty());
		assertEquals(App.getRoleValue("UserType"), App.userConfig.get("UserType"));
		assertEquals("1", App.permissions.get("referral_Audit"));
		assertTrue(App.systemConfig.isChecked("IsShowRedBag"));
	}

	@Test
	public void requestsCarryTheEmployeeEstateAndDeviceTheServerChecks() throws Exception {
		DataNode base = JsonParser.parse(App.buildUserParams());
		assertEquals("E001", base.getRawValue("EmpID"));
		assertEquals("ES01", base.getRawValue("EstateID"));
		assertEquals("020", base.getRawValue("CityCode"));
		assertEquals("device-e001", base.getRawValue("DeviceID"));
		assertEquals("7", JsonParser.parse(App.buildSignedParams("7")).getRawValue("FlagMenu"));

		// choosing another estate changes what the next request says
		App.setCurrentEstate(App.getContext(), App.loginInfo.getChildren("estateItem").get(1));
		assertEquals("ES02", JsonParser.parse(App.buildUserParams()).getRawValue("EstateID"));

		Result focus = App.sessionManager.getMyFocus(new Helpers.QueryBuilder());
		assertTrue(focus.getMessage(), focus.isOk());
		assertEquals("CC1", focus.getObj().getChildren("rows").get(0).getRawValue("ConcernID"));
	}

	/** J3: the right password on a phone that nobody has authorised: the log-in screen shows the refusal and opens no main screen. */
	@Test
	public void aLogInFromADeviceNobodyAuthorisedIsRefused() {
		// a fresh process on that phone: nobody logged in, no log-in left pending (other tests of this JVM leave both set)
		LoginFragment.setPendingLoginResult(false, null, null);
		App.empID = "";
		App.loginInfo = null;
		StandInSession.useDevice("device-x901");
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		assertEquals("广州", ((TextView) login.findViewById(R.id.tv_city)).getText().toString());
		((TextView) login.findViewById(R.id.edt_uname)).setText("zhangsan");
		((TextView) login.findViewById(R.id.edt_pwd)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		assertTrue(Screens.toast(), Screens.waitFor(() -> Screens.toast().contains("未授权"), 15000));
		assertEquals("", App.empID);
		for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null;) {
			assertFalse(String.valueOf(next), next.getComponent().getClassName().endsWith("MainAct"));
		}
	}
}
