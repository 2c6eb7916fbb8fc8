package com.cyrotor.cces.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16 我的 (MineFragment, its menu of pages) and J18 the settings page (MineSettingsFragment) with WeChat binding. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
	private MobilePages.HostPage host;

	@Before
	public void setUp() throws Exception {
		StandInSession.logInAsAgent();
		host = MobilePages.start();
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
		WXEntryActivity.authCode = null;
	}

	/** J16: 我的 lists the user's menu; an entry opens its page. */
	@Test
	public void theMineMenuOpensItsPages() {
		host.to(MineFragment.class, null);
		MobilePages.settle();
		String shown = MobilePages.screen();
		assertTrue(shown, shown.contains("我的"));
		MenuOptions.ShortcutItem pick = null;
		for (MenuOptions.ShortcutItem item : MenuOptions.getMainMenu()) {
			assertTrue(item.title + " in " + shown, shown.contains(item.title + "|"));
			if (pick == null && !"消息".equals(item.title)) pick = item;
		}
		for (int i = 0; i < MobilePages.rowCount(); i++) {
			View row = MobilePages.row(i);
			if (MobilePages.texts(row).contains(pick.title + "|")) row.performClick();
		}
		MobilePages.settle();
		assertEquals(pick.title, pick.target, MobilePages.current().getClass());
	}

	/** J18: back from WeChat with its code, the settings page binds the account and shows 解除微信绑定. */
	@Test
	public void theSettingsPageBindsWeChat() {
		host.toFragment(MineSettingsFragment.class, new DataNode());
		MobilePages.settle();
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("绑定微信"));
		WXEntryActivity.authCode = "wx-union-7";
		MobilePages.leaveAndReturn();
		assertTrue(MobilePages.waitFor(() -> MobilePages.screen().contains("解除微信绑定")));
		assertEquals("wx-union-7", StandInSession.logIn("zhangsan", "123456").getObj().getValueOrEmpty("WeiXinUnionid"));
	}
}
