package com.cyrotor.cces;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyrotor.cces.mobile.MobilePages;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper for the app's web pages (Robolectric's web view draws no page): the page that the web view of the page
 * shown loaded, fetched as the server serves its address, its links tapped, the scripts it hands the app run and its JS
 * bridges called.
 */
public final class WebPages {
	/** The page under test when it is not on MobilePages' host; the test that sets it resets it to null in its @After. */
	public static Fragment current;
	/** The page that the latest tap was on, and its address. */
	private static String tappedPage, tappedUrl;

	private WebPages() {
	}

	/** The web view of the page under test (current, or else MobilePages' page shown). */
	public static WebView web() {
		Fragment page = current != null ? current : MobilePages.current();
		WebView w = webViewOf(page.getView());
		assertNotNull("no web view on " + page.getClass().getSimpleName(), w);
		return w;
	}

	/** The first web view in the tree, or null. */
	public static WebView webViewOf(View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = webViewOf(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		}
		return null;
	}

	/** The address that the web view loaded last. */
	public static String loaded() {
		return shadowOf(web()).getLastLoadedUrl();
	}

	/** The page follows a link as a tap on it would (the page's WebViewClient). */
	public static void follow(String url) {
		WebView w = web();
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
		MobilePages.settle();
	}

	/** The page as the server serves the address (which may hold Chinese characters, sent as the web view sends them). */
	public static String fetch(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(URI.create(url).toASCIIString()).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			c.disconnect();
		}
	}

	/** The page shown, as the server serves the address that its web view loaded (a script run in it leaves the page shown). */
	public static String served() throws Exception {
		return fetch(shown());
	}

	/** The address of the page shown: the one loaded, or the tapped page's when a script was loaded after it. */
	private static String shown() {
		return loaded().startsWith("javascript:") ? tappedUrl : loaded();
	}

	/** Taps a link of the page shown: the page that its web view loaded, as the server serves it, holds the link. */
	public static void tap(String link) throws Exception {
		String page = tappedPage = served();
		String url = tappedUrl = shown();
		assertTrue(link + " on " + url + ": " + page, page.contains("href=\"" + link + "\"") || page.contains("href='" + link + "'"));
		follow(link);
	}

	/**
	 * The tapped page runs the script that the app handed its web view (javascript:Bridge.method(args)): each argument
	 * is a string or a call of one of the page's own functions (function Name() { return 'value'; }).
	 */
	public static void runScript() throws Exception {
		Matcher call = Pattern.compile("javascript:(\\w+)\\.(\\w+)\\((.*)\\);?").matcher(loaded());
		assertTrue(loaded(), call.matches());
		List<Object> args = new ArrayList<Object>();
		for (String arg : call.group(3).split(",")) {
			arg = arg.trim();
			if (arg.endsWith("()")) {
				String function = "function " + arg.replace("()", "") + "\\(\\) \\{ return ['\"]([^'\"]*)['\"]; \\}";
				Matcher f = Pattern.compile(function).matcher(tappedPage);
				assertTrue(arg + " on " + tappedPage, f.find());
				arg = f.group(1);
			} else {
				arg = arg.substring(1, arg.length() - 1);
			}
			args.add(arg);
		}
		callBridge(call.group(1), call.group(2), args.toArray());
	}

	/** The page's own script calls a method of one of the app's JS bridges. */
	public static void callBridge(String bridge, String method, Object... args) throws Exception {
		Object o = shadowOf(web()).getJavascriptInterface(bridge);
		assertNotNull("no bridge " + bridge, o);
		for (Method m : o.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				m.invoke(o, args);
			}
		}
		MobilePages.settle();
	}
}
