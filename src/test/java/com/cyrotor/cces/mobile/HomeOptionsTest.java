package com.cyrotor.cces.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.user.PreferenceScope;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J31 choosing the home shortcuts (OptionSelectFragment) and the home tab (MainHomeFragment) that shows the saved ones. */
@RunWith(RobolectricTestRunner.class)
public class HomeOptionsTest {

	@Before
	public void setUp() throws Exception {
		StandInSession.logInAsAgent();
		App.estateList = null;
		PreferenceScope.System.putString(App.getContext(), "Options", "消息");
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
		App.estateList = null;
	}

	private static void tapTile(String title) {
		AdapterView<?> grid = MobilePages.firstList(MobilePages.current().getView());
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (MobilePages.texts(grid.getAdapter().getView(i, null, grid)).contains(title + "|")) {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
				MobilePages.settle();
				return;
			}
		}
		throw new AssertionError("no tile " + title + ": " + MobilePages.screen());
	}

	/** J31: the home shows the saved shortcuts and 添加; one more chosen and saved shows at once and after a restart, and opens its page. */
	@Test
	public void chooseAndSaveHomeShortcuts() {
		MobilePages.start().to(MainHomeFragment.class, null);
		MobilePages.settle();
		String home = MobilePages.screen();
		assertTrue(home, home.contains("消息|") && home.contains("添加|"));
		assertFalse(home, home.contains("房贷计算器"));

		tapTile("添加");
		assertTrue(MobilePages.current() instanceof OptionSelectFragment);
		for (int i = 0; i < MobilePages.rowCount(); i++) {
			View row = MobilePages.row(i);
			if (MobilePages.texts(row).contains("房贷计算器|")) row.performClick();
		}
		MobilePages.view(R.id.titlebar_btn_other).performClick();
		MobilePages.settle();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof MainHomeFragment);
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("房贷计算器|") && MobilePages.screen().contains("消息|"));
		assertEquals("消息,房贷计算器", PreferenceScope.System.getString(App.getContext(), "Options"));

		App.estateList = null;
		MobilePages.start().to(MainHomeFragment.class, null);
		MobilePages.settle();
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("房贷计算器|"));
		tapTile("房贷计算器");
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof com.cyrotor.cces.mobile.common.MortgageCalculatorFragment);
	}

	/** J31: with no saved choice the home grid offers the tiles of the agent's rights (客户中心, 客户登记, 销售记录, 变更记录, 合同与放款完善, 任务). */
	@Test
	public void theHomeGridOffersTheTilesOfTheRights() {
		PreferenceScope.System.remove(App.getContext(), "Options");
		MobilePages.main();
		String home = MobilePages.screen();
		for (String tile : new String[] { "客户中心", "客户登记", "客户转介", "销售记录", "变更记录", "合同与放款完善", "客户预约", "同类盘客", "任务" })
			assertTrue(tile + " in " + home, home.contains(tile + "|"));
	}

	/** J31: an agent without those rights (zhaoliu) is offered none of those tiles. */
	@Test
	public void theHomeGridLeavesOutTheTilesWithoutTheRights() throws Exception {
		StandInSession.logInAs("020", "device-e004", "zhaoliu", "444444");
		PreferenceScope.System.remove(App.getContext(), "Options");
		MobilePages.main();
		String home = MobilePages.screen();
		assertTrue(home, home.contains("成交录入|") && home.contains("房贷计算器|"));
		for (String tile : new String[] { "客户中心", "客户登记", "客户转介", "销售记录", "变更记录", "合同与放款完善", "客户预约", "同类盘客", "任务" })
			assertFalse(tile + " in " + home, home.contains(tile + "|"));
	}
}
