package com.cyrotor.cces.mobile.notmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.cyrotor.bagencyold.old.dialog.AdsDialogFragment;
import com.cyrotor.bagencyold.old.task.SeatTelListFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.mobile.LoginAct;
import com.cyrotor.cces.mobile.MobilePages;
import com.cyrotor.cces.mobile.account.ChangeMobileAct;
import com.cyrotor.cces.mobile.notmix.laozong.Southern_MoreFragment;
import com.cyrotor.cces.user.PreferenceScope;
import com.cyrotor.cces.wxapi.WXEntryActivity;
import com.cyrotor.other.attention.AppQrCodeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J11, J12, J26: the "Mine" pages (agent and boss) and the what's-new guide at log-in. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void stop() {
		WXEntryActivity.authCode = null;
		StandInSession.stopServer();
	}

	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MobilePages.settle();
	}

	/** J12: the Mine tab shows the employee and the rows his rights give (动态, 任务 and the records, the work items, 项目审核, and with
	 * the company's customer centre open 坐席号码, which opens the seat list). */
	@Test
	public void minePageShowsTheRowsOfTheRights() {
		MobilePages.main();
		MobilePages.tab("我的");
		String s = MobilePages.screen();
		assertTrue(s, MobilePages.current() instanceof MineFragmentNew && s.contains("张三") && s.contains("置业顾问"));
		for (String row : new String[] { "动态", "任务", "跟进", "预约", "转介", "经办事项", "待办事项", "项目审核" }) assertTrue(row + " in " + s, s.contains("|" + row + "|"));
		MobilePages.click("坐席号码");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.current() instanceof SeatTelListFragment
				&& MobilePages.screen().contains("02088880001")));
	}

	/** J12: an agent without those rights and without a customer centre (zhaoliu) finds none of those rows on the Mine tab. */
	@Test
	public void minePageLeavesOutTheRowsWithoutTheRights() throws Exception {
		StandInSession.logInAs("020", "device-e004", "zhaoliu", "444444");
		MobilePages.main();
		MobilePages.tab("我的");
		String s = MobilePages.screen();
		assertTrue(s, MobilePages.current() instanceof MineFragmentNew && s.contains("赵六") && s.contains("|关注|"));
		for (String row : new String[] { "动态", "任务", "跟进", "预约", "转介", "经办事项", "待办事项", "项目审核", "坐席号码" }) assertFalse(row + " in " + s, s.contains("|" + row + "|"));
	}

	/** J11: the boss "更多" page binds WeChat with the code WeChat returned (kept in loginInfo and prefs), unbinds on confirm, clears the cache and logs out. */
	@Test
	public void bossMorePageBindsAndUnbindsWeChatClearsCacheAndLogsOut() {
		MobilePages.HostPage host = MobilePages.start();
		WXEntryActivity.authCode = "wx-union-1";
		host.to(Southern_MoreFragment.class, null);
		assertTrue(MobilePages.waitFor(() -> "wx-union-1".equals(App.loginInfo.getRawValue("WeiXinUnionid"))));
		assertEquals("wx-union-1", PreferenceScope.System.getString(App.getContext(), "WXData"));
		assertEquals("wx-union-1", StandInSession.logIn("zhangsan", "123456").getObj().getValueOrEmpty("WeiXinUnionid"));
		assertNull(WXEntryActivity.authCode);

		MobilePages.activity().findViewById(R.id.layout_weixin).performClick();
		MobilePages.settle();
		assertTrue(MobilePages.dialog().contains("是否解除微信绑定？"));
		ok();
		assertTrue(MobilePages.waitFor(() -> App.loginInfo.isEmpty("WeiXinUnionid")));
		assertEquals("", PreferenceScope.System.getString(App.getContext(), "WXData"));
		assertEquals("", StandInSession.logIn("zhangsan", "123456").getObj().getValueOrEmpty("WeiXinUnionid"));

		MobilePages.click("清除缓存");
		ok();
		assertEquals("已经清除缓存了！", MobilePages.toast());

		WebPagesTest.nextStarted();
		MobilePages.click("注销");
		assertTrue(MobilePages.dialog().contains("是否退出？"));
		ok();
		Intent next = WebPagesTest.nextStarted();
		assertEquals(LoginAct.class.getName(), next.getComponent().getClassName());
	}

	/** J11 from the headquarters account's main screen: the 更多 tab's rows open the pages that they name (用户信息, showing his name, his number's page). */
	@Test
	public void bossMoreRowsOpenThePagesTheyName() throws Exception {
		StandInSession.logInAs("000", "device-e008", "zhengshi", "888888");
		MobilePages.main();
		MobilePages.tab("更多");
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("用户信息|郑十|"));
		MobilePages.click("用户信息");
		MobilePages.settle();
		assertTrue(MobilePages.screen(), MobilePages.current() instanceof ChangeMobileAct && MobilePages.screen().contains("修改手机号码"));
		MobilePages.click("返回");
		MobilePages.settle();
		MobilePages.click("MO宝二维码");
		MobilePages.settle();
		assertTrue(MobilePages.screen(), MobilePages.current() instanceof AppQrCodeFragment);
	}

	/** J26: a new app version shows the guide at log-in, its six pages; closing it stores the version, so
	 * the next log-in shows none. */
	@Test
	public void guideShowsOnceAfterAnUpgrade() throws Exception {
		LoginAct first = Robolectric.buildActivity(LoginAct.class).setup().get();
		MobilePages.settle();
		AdsDialogFragment guide = (AdsDialogFragment) first.getSupportFragmentManager().findFragmentByTag("AdsDialogFragment");
		assertTrue(guide != null && !guide.isCancelable());
		// its six pages, turned as the user swipes
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) guide.getView().findViewById(R.id.viewpager_photo);
		java.util.Set<String> pages = new java.util.HashSet<String>();
		for (int i = 0; i < 6; i++) {
			pager.setCurrentItem(pager.getCurrentItem() + 1);
			MobilePages.settle();
			for (int c = 0; c < pager.getChildCount(); c++) pages.add(shadowOf((android.webkit.WebView) pager.getChildAt(c)).getLastLoadedUrl());
		}
		assertEquals(pages.toString(), 6, pages.size());
		guide.getView().findViewById(R.id.btn_close).performClick();
		MobilePages.settle();
		assertEquals(App.getAppVersion(App.getContext()), PreferenceScope.System.getString(App.getContext(), "System_S_Version"));

		LoginAct second = Robolectric.buildActivity(LoginAct.class).setup().get();
		MobilePages.settle();
		assertNull(second.getSupportFragmentManager().findFragmentByTag("AdsDialogFragment"));
	}

	/** J26: the guide shown at log-in keeps its six pages when the log-in screen is re-created (a rotation). */
	@Test
	public void guideKeepsItsPagesWhenTheLogInScreenIsRecreated() {
		org.robolectric.android.controller.ActivityController<LoginAct> login = Robolectric.buildActivity(LoginAct.class).setup();
		MobilePages.settle();
		login.recreate();
		MobilePages.settle();
		int guides = 0;
		for (android.support.v4.app.Fragment f : login.get().getSupportFragmentManager().getFragments()) {
			if (!(f instanceof AdsDialogFragment)) continue;
			guides++;
			android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) f.getView().findViewById(R.id.viewpager_photo);
			assertEquals(6, ((AdsDialogFragment.AdsPagerAdapter) pager.getAdapter()).getDataCount());
		}
		assertTrue(guides > 0);
	}
}
