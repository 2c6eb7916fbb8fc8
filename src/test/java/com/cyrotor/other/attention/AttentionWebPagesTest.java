package com.cyrotor.other.attention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.WebPages;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.other.Pages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** the web pages of the More menu and of the home activities. */
@RunWith(RobolectricTestRunner.class)
public class AttentionWebPagesTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	private static String loaded(MainActForSecond host) {
		WebView web = WebPages.webViewOf(Pages.current(host).getView());
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void appQrCodeShowsTheInstallPage() {
		assertEquals("http://api.mobile.example/anzhuang/ad.html", loaded(Pages.open(AppQrCodeFragment.class, null)));
	}

	@Test
	public void myQrCodeShowsTheAgentsCodeAndRefreshReloadsIt() {
		MainActForSecond host = Pages.open(MyQrCodeFragment.class, null);
		String code = App.loginInfo.getValueOrEmpty("EmpQRCodeUrl");
		assertTrue(code.endsWith("/gzweb/qr.png"));
		assertEquals(code, loaded(host));
		WebView web = WebPages.webViewOf(Pages.current(host).getView());
		web.loadUrl("about:blank");
		android.view.View refresh = Pages.current(host).getView().findViewById(R.id.titlebar_btn_other);
		(refresh != null ? refresh : host.findViewById(R.id.titlebar_btn_other)).performClick();
		assertEquals(code, loaded(host));
	}

	@Test
	public void featureIntroductionShowsItsPage() {
		assertEquals("http://api.mobile.example/MO_gongnengjieshao/AppEdition.htm", loaded(Pages.open(FeatureIntroFragment.class, null)));
	}

	@Test
	public void activityPageAddsTheAgentOnlyWhereTheLinkLacksHim() {
		DataNode active = new DataNode();
		active.putValue("ActiveName", "周末看房团");
		active.putValue("ActiveUrl", "http://apphub.example/act.html?id=1");
		String url = loaded(Pages.open(WebViewFragment.class, WebViewFragment.newInstance(active)));
		assertTrue(url, url.startsWith("http://apphub.example/act.html?id=1&empid=E001&empname=" + Uri.encode(App.empName) + "&ctime="));

		active.putValue("ActiveUrl", "http://apphub.example/act.html?empid=E009");
		url = loaded(Pages.open(WebViewFragment.class, WebViewFragment.newInstance(active)));
		assertTrue(url, url.startsWith("http://apphub.example/act.html?empid=E009&empname="));
	}
}
