package com.cyrotor.other.centahouse.fragment.notmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.WebPages;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.cces.mobile.MobilePages;
import com.cyrotor.cces.mobile.adjust.PageHost;
import com.cyrotor.cces.mobile.common.MortgageCalculatorFragment;
import com.cyrotor.other.Pages;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.fragment.AddReferralFragment;
import com.cyrotor.other.centahouse.fragment.BrowseListFragment;
import com.cyrotor.other.centahouse.fragment.EstateDynamicTabFragment;
import com.cyrotor.other.centahouse.fragment.EstateMatchListFragment;
import com.cyrotor.other.centahouse.fragment.HandbookHomeTest;
import com.cyrotor.other.centahouse.fragment.NearbyMapFragment;
import com.cyrotor.other.centahouse.fragment.RoomTypeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C4 the estate's web detail and its skipurl routes, C15 the web page with its own link schemes (the news page's links from 转介宝典). */
@RunWith(RobolectricTestRunner.class)
public class EstateWebPagesTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	@Test
	public void estateDetailLoadsTheEstatesPageAndRoutesItsLinks() {
		DataNode estate = new DataNode();
		estate.putValue("EstateID", "ES01");
		MainActForSecond host = Pages.open(CH_EstateInfoFragment.class, CH_EstateInfoFragment.newInstance(new BaseFragment(), "ES01", estate));
		WebView web = WebPages.webViewOf(Pages.current(host).getView());
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://apphub.example/gzweb/estate.aspx?v=1&EstateID=ES01&") && url.contains("EmpID=E001")
				&& url.contains("CustomerPlatform=2") && url.contains("Source=1"));

		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, "skipurl://Foo/Bar"));
		assertEquals("数据错误，请及时与开发者联系！", Pages.lastToast());
		client.shouldOverrideUrlLoading(web, "skipurl://Type/RoomType/RoomType_ID/R01");
		Pages.settle();
		assertTrue(Pages.current(host) instanceof RoomTypeFragment);
		host.onFinishAction();
		Pages.settle();
		client.shouldOverrideUrlLoading(web, "skipurl://Type/Browse/EstateID/ES01");
		Pages.settle();
		assertTrue(Pages.current(host) instanceof BrowseListFragment);
	}

	@Test
	public void webPageOpensCommonLinksInANewPageAndDialsNumbers() {
		MainActForSecond host = Pages.open(CH_ShowUrlFragment.class, CH_ShowUrlFragment.newInstance(new BaseFragment(), "http://apphub.example/gzweb/a.html", null));
		WebView web = WebPages.webViewOf(Pages.current(host).getView());
		assertEquals("http://apphub.example/gzweb/a.html", shadowOf(web).getLastLoadedUrl());

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "callnumber://02088880000");
		Intent call = shadowOf(host).getNextStartedActivity();
		assertEquals("tel:02088880000", call.getData().toString());

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "commonurl://http//apphub.example/b.html");
		Pages.settle();
		CH_ShowUrlFragment next = Pages.current(host);
		assertEquals("http://apphub.example/b.html", shadowOf(WebPages.webViewOf(next.getView())).getLastLoadedUrl());
	}

	/** From the main screen's 转介宝典 tab, 更多楼盘: the estate's row opens its page, whose link showing text is tapped (as the server serves it). */
	private static void follow(String estate, String link) throws Exception {
		MobilePages.main();
		MobilePages.tab("转介宝典");
		MobilePages.click("更多楼盘");
		ListView list = (ListView) MobilePages.view(R.id.list);
		assertTrue(Pages.waitForRows(list, 2));
		for (View row : Pages.rows(list)) if (Pages.text(row).contains(estate)) row.performClick();
		Pages.settle();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof CH_EstateInfoFragment);
		PageHost.follow(link);
	}

	private static String title() {
		return String.valueOf(((TextView) MobilePages.view(R.id.titlebar_title)).getText());
	}

	/** 楼盘图片: the estate's own photo groups (阳光花园: 效果图 of 2 and 实景图; 海景名苑: 效果图 and 样板间). */
	@Test
	public void photosLinkShowsTheEstatesPhotos() throws Exception {
		follow("阳光花园", "楼盘图片");
		assertTrue(title(), MobilePages.waitFor(() -> "效果图 \u30001/2".equals(title()) && MobilePages.screen().contains("实景图")));
		follow("海景名苑", "楼盘图片");
		assertTrue(title(), MobilePages.waitFor(() -> "效果图 \u30001/1".equals(title()) && MobilePages.screen().contains("样板间")));
	}

	/** 户型: the page links each of the estate's room types, which open at the one tapped (阳光花园's 两房一厅, the second of two; 海景名苑's 四房两厅). */
	@Test
	public void roomTypeLinkOpensTheRoomTypeItNames() throws Exception {
		follow("阳光花园", "两房一厅");
		assertTrue(title(), MobilePages.waitFor(() -> "2/2".equals(title())));
		follow("海景名苑", "四房两厅");
		assertTrue(title(), MobilePages.waitFor(() -> "1/1".equals(title()) && MobilePages.screen().contains("四房两厅")));
	}

	/** 楼盘位置: the estate's map, whose 导航 leads from the fix to the estate's own point. */
	@Test
	public void locationLinkOpensTheEstatesMap() throws Exception {
		AMapLocation fix = new AMapLocation("lbs");
		fix.setLatitude(23.05);
		fix.setLongitude(113.25);
		for (String[] estate : new String[][] { { "阳光花园", "23.13,113.32" }, { "海景名苑", "23.10,113.30" } }) {
			follow(estate[0], "楼盘位置");
			assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof NearbyMapFragment);
			LocationManagerProxy.setLastKnownLocation(fix);
			Pages.settle();
			MobilePages.view(R.id.titlebar_righttext).performClick();
			LocationManagerProxy.setLastKnownLocation(null);
			assertEquals("http://m.amap.com/?from=23.05,113.25(from)&to=" + estate[1] + "(to)",
					shadowOf(MobilePages.activity()).getNextStartedActivity().getData().toString());
		}
	}

	/** 楼盘动态: the estate's news (阳光花园's 成交喜报; 海景名苑 has none). */
	@Test
	public void newsLinkListsTheEstatesNews() throws Exception {
		follow("阳光花园", "楼盘动态");
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof EstateDynamicTabFragment);
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("阳光花园成交喜报")));
		follow("海景名苑", "楼盘动态");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("没有找到楼盘动态")));
	}

	/** 转介: the referral form for the estate. */
	@Test
	public void referralLinkOpensTheFormForTheEstate() throws Exception {
		for (String estate : new String[] { "阳光花园", "海景名苑" }) {
			follow(estate, "转介");
			assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof AddReferralFragment);
			assertTrue(MobilePages.screen(), Pages.text(MobilePages.view(R.id.layout_estate)).contains(estate));
		}
	}

	/** 浏览记录: who browsed the estate (阳光花园: 李四; 海景名苑: nobody). */
	@Test
	public void browseLinkListsTheEstatesBrowses() throws Exception {
		follow("阳光花园", "浏览记录");
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof BrowseListFragment);
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("李四")));
		follow("海景名苑", "浏览记录");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("没有找到浏览记录")));
	}

	/** 配对列表: the customers matched with the estate (阳光花园: 陈先生; 海景名苑: 韩先生 only, with his wish and level). */
	@Test
	public void pairLinkListsTheEstatesMatches() throws Exception {
		follow("阳光花园", "配对列表");
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof EstateMatchListFragment);
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("陈先生")));
		follow("海景名苑", "配对列表");
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("韩先生")));
		String shown = MobilePages.screen();
		assertTrue(shown, !shown.contains("陈先生") && shown.contains("90㎡") && shown.contains("280万") && shown.contains("三房") && shown.contains("B类"));
	}

	/** 按揭计算器 opens the mortgage calculator. */
	@Test
	public void calculatorLinkOpensTheCalculator() throws Exception {
		follow("海景名苑", "按揭计算器");
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof MortgageCalculatorFragment);
	}

	/** 咨询电话 asks, then dials the estate's own consultation number. */
	@Test
	public void callLinkDialsTheEstatesNumber() throws Exception {
		for (String[] estate : new String[][] { { "阳光花园", "02088886601" }, { "海景名苑", "02088886602" } }) {
			follow(estate[0], "咨询电话");
			assertTrue(MobilePages.dialog(), MobilePages.dialog().contains("是否呼叫 " + estate[1] + " ？"));
			Pages.confirm();
			assertEquals("tel:" + estate[1], shadowOf(MobilePages.activity()).getNextStartedActivity().getData().toString());
		}
	}

	/** From the main screen: 转介宝典 → 华信资讯 → 广州楼市周报, whose page the news opens. */
	private static CH_ShowUrlFragment newsPage() {
		HandbookHomeTest.openNews();
		for (View row : Pages.rows((ListView) MobilePages.view(R.id.list))) {
			if (Pages.text(row).contains("广州楼市周报")) row.performClick();
		}
		Pages.settle();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof CH_ShowUrlFragment);
		return (CH_ShowUrlFragment) MobilePages.current();
	}

	/** The news page's msglist:// link opens the good news it names (of two) in a page of its own. */
	@Test
	public void newsPageOpensTheGoodNewsItsMessageLinkNames() throws Exception {
		CH_ShowUrlFragment news = newsPage();
		PageHost.follow("海景名苑认购喜报");
		assertTrue(MobilePages.current() instanceof CH_ShowUrlFragment && MobilePages.current() != news);
		String page = WebPages.served();
		assertTrue(page, page.contains("海景名苑认购喜报 海景名苑 2026-12-10") && !page.contains("阳光花园"));
	}

	/** The news page's commonurl:// link opens the activity it names (of two) in a page of its own. */
	@Test
	public void newsPageOpensTheActivityItsLinkNames() throws Exception {
		CH_ShowUrlFragment news = newsPage();
		PageHost.follow("江景品鉴会");
		assertTrue(MobilePages.current() instanceof CH_ShowUrlFragment && MobilePages.current() != news);
		String page = WebPages.served();
		assertTrue(page, page.contains("江景品鉴会 海景名苑 2026-12-12") && !page.contains("周末看房团"));
	}

	/** The news page's callnumber:// link calls the estate's consultation number that it carries. */
	@Test
	public void newsPageCallsTheNumberItsLinkCarries() throws Exception {
		newsPage();
		PageHost.follow("海景名苑咨询");
		Intent call = shadowOf(MobilePages.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:02088886602", call.getData().toString());
	}
}
