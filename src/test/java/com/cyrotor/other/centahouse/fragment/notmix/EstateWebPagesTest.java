package com.cyrotor.other.centahouse.fragment.notmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.cces.mobile.MobilePages;
import com.cyrotor.cces.mobile.adjust.PageHost;
import com.cyrotor.other.Pages;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.fragment.BrowseListFragment;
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

	static WebView webViewOf(View view) {
		if (view instanceof WebView) return (WebView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webViewOf(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void estateDetailLoadsTheEstatesPageAndRoutesItsLinks() {
		DataNode estate = new DataNode();
		estate.putValue("EstateID", "ES01");
		MainActForSecond host = Pages.open(CH_EstateInfoFragment.class, CH_EstateInfoFragment.newInstance(new BaseFragment(), "ES01", estate));
		WebView web = webViewOf(Pages.current(host).getView());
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
		WebView web = webViewOf(Pages.current(host).getView());
		assertEquals("http://apphub.example/gzweb/a.html", shadowOf(web).getLastLoadedUrl());

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "callnumber://02088880000");
		Intent call = shadowOf(host).getNextStartedActivity();
		assertEquals("tel:02088880000", call.getData().toString());

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "commonurl://http//apphub.example/b.html");
		Pages.settle();
		CH_ShowUrlFragment next = Pages.current(host);
		assertEquals("http://apphub.example/b.html", shadowOf(webViewOf(next.getView())).getLastLoadedUrl());
	}

	/** From the main screen: 转介宝典 → 华信资讯 → 广州楼市周报, whose page the news opens. */
	private static CH_ShowUrlFragment newsPage() {
		MobilePages.main();
		MobilePages.tab("转介宝典");
		MobilePages.waitForText("华信资讯");
		MobilePages.click("华信资讯");
		android.widget.ListView list = (android.widget.ListView) MobilePages.view(com.cyrotor.cces.R.id.list);
		assertTrue(Pages.waitForRows(list, 1));
		for (View row : Pages.rows(list)) {
			if (Pages.text(row).contains("广州楼市周报")) row.performClick();
		}
		Pages.settle();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof CH_ShowUrlFragment);
		return (CH_ShowUrlFragment) MobilePages.current();
	}

	/** The page now shown, as the server serves the address its web view loaded. */
	private static String pageShown() throws Exception {
		String url = shadowOf(webViewOf(MobilePages.current().getView())).getLastLoadedUrl();
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	/** The news page's msglist:// link opens the good news it names (of two) in a page of its own. */
	@Test
	public void newsPageOpensTheGoodNewsItsMessageLinkNames() throws Exception {
		CH_ShowUrlFragment news = newsPage();
		PageHost.follow("海景名苑认购喜报");
		assertTrue(MobilePages.current() instanceof CH_ShowUrlFragment && MobilePages.current() != news);
		String page = pageShown();
		assertTrue(page, page.contains("海景名苑认购喜报 海景名苑 2026-12-10") && !page.contains("阳光花园"));
	}

	/** The news page's commonurl:// link opens the activity it names (of two) in a page of its own. */
	@Test
	public void newsPageOpensTheActivityItsLinkNames() throws Exception {
		CH_ShowUrlFragment news = newsPage();
		PageHost.follow("江景品鉴会");
		assertTrue(MobilePages.current() instanceof CH_ShowUrlFragment && MobilePages.current() != news);
		String page = pageShown();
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
