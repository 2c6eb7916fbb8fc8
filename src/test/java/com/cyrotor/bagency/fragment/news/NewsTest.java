package com.cyrotor.bagency.fragment.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.cyrotor.bagency.Shell;
import com.cyrotor.bagency.fragment.estate.EstateInfoFragment;
import com.cyrotor.cces.StandInSession;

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
		tapRow("海景名苑认购喜报");
		assertTrue(Shell.current() instanceof GoodNewsDetailFragment);
		assertTrue(openedUrl(), openedUrl().endsWith("/gzweb/goodnews2.html"));
	}

	/** J18: 最新活动 lists the hot activities (content.HotActivity); a row opens the activity page. */
	@Test
	public void hotActivitiesListItsRowsAndOpenOne() {
		Shell.click("最新活动");
		assertTrue(Shell.current() instanceof HotActivityFragment);
		String shown = Shell.waitForText("12-19至12-20");
		assertTrue(shown, shown.contains("周末看房团"));
		tapRow("12-19至12-20");
		assertTrue(Shell.current() instanceof HotActivityWebFragment);
		assertTrue(openedUrl(), openedUrl().endsWith("/gzweb/activity.html"));
	}

	/** J20: 资讯 lists the news (content.EstNewsList) with their type tags; a row opens the news page. */
	@Test
	public void newsListsItsRowsAndOpensOne() {
		Shell.click("资讯");
		assertTrue(Shell.current() instanceof GoodNewsListFragment);
		String shown = Shell.waitForText("2026-12-11");
		assertTrue(shown, shown.contains("广州楼市周报"));
		assertTrue(shown, shown.contains("楼市"));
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
