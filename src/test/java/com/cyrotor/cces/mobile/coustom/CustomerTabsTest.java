package com.cyrotor.cces.mobile.coustom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobilePages;
import com.cyrotor.cces.mobile.adjust.PageHost;
import com.cyrotor.cces.mobile.referral.CustomerDetailFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import org.robolectric.RobolectricTestRunner;

/** E1-E5: the customer detail's tabs (built by PageFactory from OperateMenuList) load their own records when nothing was saved for them. */
@RunWith(RobolectricTestRunner.class)
public class CustomerTabsTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	@Test
	public void followTabOfACustomerWithNoSavedTabDataLoadsTheFollowUps() {
		DataNode customer = new DataNode();
		customer.putValue("CustomerID", "C02");
		customer.putValue("CustomerCode", "KC02");
		DataNode permissions = new DataNode();
		permissions.putValue("_CurType", "3");
		customer.putChild("_Permissions", permissions);
		DataHolder holder = new DataHolder();
		holder.putBackup("_Data", customer);
		PageHost host = PageHost.start();
		host.open(CustomerDetailFragment.class, holder);
		assertTrue(host.screen(), host.waitForText("跟进记录"));
		assertTrue(host.screen(), host.screen().contains("刘女士") && !host.screen().contains("陈先生"));
		assertTrue(host.screen(), host.screen().contains("客户来源") && host.screen().contains("来访"));
		android.support.design.widget.TabLayout tabs = PageHost.find(host.current().getView(), android.support.design.widget.TabLayout.class);
		tabs.getTabAt(1).select();
		assertTrue(host.screen(), host.waitForText("邀约看房"));

		tabs.getTabAt(2).select();
		assertTrue(host.screen(), host.waitForText("2026-12-03"));
		tabs.getTabAt(3).select();
		assertTrue(host.screen(), host.waitForText("已接收"));
		tabs.getTabAt(4).select();
		assertTrue(host.screen(), host.waitForText("HT-CT01"));
	}

	/** The tab titles of the customer detail opened from the customer's name on zhangsan's 客户转介 (home tile). */
	private static android.support.design.widget.TabLayout detailTabs(String name) {
		MobilePages.main();
		PageHost.tile("客户转介");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains(name)));
		assertTrue(PageHost.tapInRow(MobilePages.current().getView(), name, R.id.inner_title));
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("成交记录")));
		return PageHost.find(MobilePages.current().getView(), android.support.design.widget.TabLayout.class);
	}

	/** E6: 陈先生's detail has his web tab (客户画像), which loads his page for the agent; 刘女士's has none. */
	@Test
	public void aCustomersWebTabLoadsHisPage() {
		android.support.design.widget.TabLayout tabs = detailTabs("刘女士");
		assertEquals(5, tabs.getTabCount());
		tabs = detailTabs("陈先生");
		assertEquals(6, tabs.getTabCount());
		assertTrue(PageHost.texts(tabs.getTabAt(5).getCustomView()), PageHost.texts(tabs.getTabAt(5).getCustomView()).contains("客户画像"));
		tabs.getTabAt(5).select();
		MobilePages.settle();
		android.webkit.WebView web = PageHost.find(MobilePages.current().getView(), android.webkit.WebView.class);
		assertEquals("http://apphub.example/gzweb/portrait.aspx?CustomerID=C01&EmpID=E001&CityName=%E5%B9%BF%E5%B7%9E",
				org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
	}

	/** The texts of 刘女士's detail tab (the page of the class given) after its list's pull-to-refresh, the paged load that retry and load-more also run. */
	private static String refreshedTab(int index, Class<?> page, String row) {
		android.support.design.widget.TabLayout tabs = detailTabs("刘女士");
		// one after another, as a user swipes, so that each tab's page is made before it is shown
		for (int i = 1; i <= index; i++) {
			tabs.getTabAt(i).select();
		}
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains(row)));
		for (android.support.v4.app.Fragment f : MobilePages.current().getChildFragmentManager().getFragments()) {
			if (page.isInstance(f)) {
				((XRecyclerView.LoadingListener) f).onRefresh();
				PageHost.idle(2000);
				return PageHost.texts(f.getView());
			}
		}
		return "";
	}

	/** Each paged tab still shows its rows after a refresh. */
	@Test
	public void theTabsKeepTheirRowsAfterARefresh() {
		Object[][] cases = { { 1, CustomerFollowFragment.class, "邀约看房" }, { 2, ReferralDetailFragment.class, "2026-12-03" }, { 3, CustomerReferralFragment.class, "已接收" }, { 4, CustomerDealFragment.class, "HT-CT01" } };
		for (Object[] c : cases) {
			String tab = refreshedTab((Integer) c[0], (Class<?>) c[1], (String) c[2]);
			assertTrue(tab, tab.contains((String) c[2]));
		}
	}

	/** A tab tapped straight from the first one (its page made only then) loads and shows its own rows. */
	@Test
	public void aTabTappedFromTheFirstShowsItsRows() {
		Object[][] cases = { { 2, ReferralDetailFragment.class, "2026-12-03" }, { 3, CustomerReferralFragment.class, "已接收" }, { 4, CustomerDealFragment.class, "HT-CT01" } };
		for (Object[] c : cases) {
			detailTabs("刘女士").getTabAt((Integer) c[0]).select();
			assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> {
				for (android.support.v4.app.Fragment f : MobilePages.current().getChildFragmentManager().getFragments()) {
					if (((Class<?>) c[1]).isInstance(f)) return PageHost.texts(f.getView()).contains((String) c[2]);
				}
				return false;
			}));
		}
	}
}
