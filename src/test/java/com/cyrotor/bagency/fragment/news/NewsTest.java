package com.cyrotor.bagency.fragment.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.cyrotor.bagency.Shell;
import com.cyrotor.bagency.fragment.estate.EstateInfoFragment;
import com.cyrotor.cces.StandInSession;
import com.alvafen.views.MyViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** News rows of the estate home: J18 hot activities, J19 good news, J20 news, J21 referral dynamics. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	@Before
	public void setUp() throws Exception {
		Shell.start();
		Shell.tab(1);
		Shell.waitForText("最新喜报");
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	private static String openedUrl() {
		WebView web = Shell.first(Shell.current().getView(), WebView.class);
		assertNotNull(Shell.current().getClass().getSimpleName() + " shows no web page", web);
		return shadowOf(web).getLastLoadedUrl();
	}

	private static void tapRow(String text) {
		View row = Shell.row(text);
		assertNotNull("no row " + text + ": " + Shell.screen(), row);
		Shell.clickUp(row);
		Shell.settle();
	}

	/** J19: 最新喜报 lists the good news (content.EstGoodNews, banner from content.Recommend); a row opens its page. */
	@Test
	public void goodNewsListsItsRowsAndOpensOne() {
		Shell.click("最新喜报");
		assertTrue(Shell.current() instanceof GoodNewsFragment);
		String shown = Shell.waitForText("海景名苑认购喜报");
		assertTrue(shown, shown.contains("海景名苑认购喜报"));
		assertTrue(shown, shown.contains("最新喜报"));
		MyViewPager banner = Shell.first(Shell.current().getView(), MyViewPager.class);
		assertTrue(Shell.dump(Shell.current().getView()), banner.getAdapter() != null && banner.getAdapter().getCount() > 0);
		tapRow("海景名苑认购喜报");
		assertTrue(Shell.current() instanceof GoodNewsDetailFragment);
		assertTrue(openedUrl(), openedUrl().endsWith("/gzweb/goodnews2.html"));
	}

	/** J18: 最新活动 lists every estate's hot activities (content.HotActivity, one without dates says so); a row opens the activity page. */
	@Test
	public void hotActivitiesListItsRowsAndOpenOne() {
		Shell.click("最新活动");
		assertTrue(Shell.current() instanceof HotActivityFragment);
		String shown = Shell.waitForText("江景品鉴会");
		assertTrue(shown, shown.contains("周末看房团|阳光花园|2026-12-08|活动日期： 12-19至12-20|") && shown.contains("江景品鉴会|海景名苑|2026-12-12|活动日期： 未知日期|"));
		tapRow("12-19至12-20");
		assertTrue(Shell.current() instanceof HotActivityWebFragment);
		assertTrue(openedUrl(), openedUrl().endsWith("/gzweb/activity.html"));
	}

	/** J7 → J18, J19: the 更多 of an estate's 最新活动 and 最新喜报 list that estate's rows alone. */
	@Test
	public void anEstatesActivitiesAndGoodNewsAreItsOwn() {
		Shell.click("全部楼盘");
		Shell.waitForText("海景名苑");
		Shell.clickUp(Shell.row("海景名苑"));
		Shell.waitForText("江景品鉴会");
		Shell.clickUp(Shell.current().getView().findViewById(com.cyrotor.cces.R.id.layout_hot_list).findViewById(com.cyrotor.cces.R.id.inner_btn_more));
		assertTrue(Shell.current() instanceof HotActivityFragment);
		String shown = Shell.waitForText("江景品鉴会");
		assertTrue(shown, shown.contains("江景品鉴会|海景名苑|2026-12-12|活动日期： 未知日期|") && !shown.contains("周末看房团"));
		Shell.current().back();
		Shell.settle();
		Shell.clickUp(Shell.current().getView().findViewById(com.cyrotor.cces.R.id.layout_glad_tidings).findViewById(com.cyrotor.cces.R.id.inner_btn_more));
		assertTrue(Shell.current() instanceof GoodNewsFragment);
		shown = Shell.waitForText("海景名苑认购喜报");
		assertFalse(shown, shown.contains("阳光花园成交喜报"));
	}

	/** J20: 资讯 lists the news (content.EstNewsList) with their type tags; a row opens the news page. */
	@Test
	public void newsListsItsRowsAndOpensOne() {
		Shell.click("资讯");
		assertTrue(Shell.current() instanceof GoodNewsListFragment);
		String shown = Shell.waitForText("2026-12-11");
		assertTrue(shown, shown.contains("广州楼市周报|楼市|2026-12-11|") && shown.contains("海珠区交通规划公示|政策|2026-12-06|"));
		tapRow("2026-12-11");
		assertTrue(Shell.current() instanceof NewsDetailFragment);
		assertTrue(openedUrl(), openedUrl().endsWith("/gzweb/news.html"));
	}

	/** J21: 推荐动态 lists the referral dynamics; a row opens its estate. */
	@Test
	public void referralDynamicsListAndOpenTheEstate() {
		Shell.click("推荐动态");
		assertTrue(Shell.current() instanceof ActivityListFragment);
		String shown = Shell.waitForText("阳光花园成交喜报");
		assertTrue(shown, shown.contains("推荐动态"));
		tapRow("阳光花园成交喜报");
		assertTrue(Shell.current() instanceof EstateInfoFragment);
		String estate = Shell.waitForText("天河路1号");
		assertTrue(Shell.dump(Shell.current().getView()), estate.contains("天河路1号"));
	}
}
