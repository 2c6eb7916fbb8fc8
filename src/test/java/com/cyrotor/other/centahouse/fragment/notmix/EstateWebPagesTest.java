/*
 * Opens the estate's web detail and a plain web page in the page host, reads what their WebView
 * loaded, and sends link addresses straight into the view's WebViewClient to check how each custom
 * scheme is routed: skipurl addresses open native pages or report bad data, callnumber addresses
 * dial, and commonurl addresses open another web page.
 */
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
import com.cyrotor.other.Pages;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.fragment.BrowseListFragment;
import com.cyrotor.other.centahouse.fragment.RoomTypeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C4 the estate's web detail and its skipurl routes, C15 the web page with its own link schemes. */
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

	/**
	 * Returns the first WebView found depth-first in the view tree, or null when the page holds
	 * none.
	 */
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
		// The loaded address carries the estate ID together with the signed-in agent E001 and the
		// platform and source parameters.
		assertTrue(url, url.startsWith("http://apphub.example/gzweb/estate.aspx?v=1&EstateID=ES01&") && url.contains("EmpID=E001")
				&& url.contains("CustomerPlatform=2") && url.contains("Source=1"));

		WebViewClient client = shadowOf(web).getWebViewClient();
		// An unknown route is still consumed, returning true, and it reports a data error by toast
		// instead of opening a page.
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

		// A callnumber address starts a dial intent whose data is the tel form of the digits.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "callnumber://02088880000");
		Intent call = shadowOf(host).getNextStartedActivity();
		assertEquals("tel:02088880000", call.getData().toString());

		// The commonurl scheme carries its target with the colon dropped, as http// here; it comes
		// out as a full http address, loaded in a new CH_ShowUrlFragment on top.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "commonurl://http//apphub.example/b.html");
		Pages.settle();
		CH_ShowUrlFragment next = Pages.current(host);
		assertEquals("http://apphub.example/b.html", shadowOf(webViewOf(next.getView())).getLastLoadedUrl());
	}
}
