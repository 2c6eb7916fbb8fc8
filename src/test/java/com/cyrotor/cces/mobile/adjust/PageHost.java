package com.cyrotor.cces.mobile.adjust;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.Screens;
import com.cyrotor.cces.WebPages;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainActForSecond;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helper: the app's second page host (MainActForSecond) with no page of its own, or the main screen, pages opened on it as the app opens them. */
public final class PageHost {
	public final com.cyrotor.cces.base.BaseMainActivity activity;

	private PageHost(com.cyrotor.cces.base.BaseMainActivity activity) {
		this.activity = activity;
	}

	/** The host as a notification opens it, with a message type that shows no page yet. */
	public static PageHost start() {
		return new PageHost(Screens.host("none").get());
	}

	/** The host as the app itself started it (from a conversation's row), or the main screen. */
	public static PageHost of(com.cyrotor.cces.base.BaseMainActivity activity) {
		return new PageHost(activity);
	}

	/** Opens a page as MobileBaseFragment.to does and lets its enter animation end. */
	public <T extends Fragment> T open(Class<T> page, DataHolder holder) {
		activity.replacePage(page, holder);
		idle(800);
		return current(page);
	}

	public <T extends Fragment> T current(Class<T> page) {
		Fragment f = current();
		return page.isInstance(f) ? page.cast(f) : null;
	}

	public Fragment current() {
		return Screens.page(activity);
	}

	/** Runs the main looper for a while (tasks posted back, animations). */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Waits (at most 8 s) until the condition holds, running the main looper meanwhile. */
	public static boolean waitFor(Callable<Boolean> condition) {
		return Screens.waitFor(condition, 8000);
	}

	/** All the text a user sees in the view tree; adapter views' rows are rendered from their adapters. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	/** The text of the page now shown. */
	public String screen() {
		Fragment f = current();
		return f == null || f.getView() == null ? "" : texts(f.getView());
	}

	public boolean waitForText(final String text) {
		return waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen().contains(text);
			}
		});
	}

	/** Taps the row of the page's list that shows the text, as a user would. */
	public boolean tapRow(String text) {
		AdapterView<?> list = find(current().getView(), AdapterView.class);
		Adapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			if (texts(row).contains(text)) return row.performClick();
		}
		return false;
	}

	/** Taps the view with the id inside the list row that shows the text. */
	public boolean tapInRow(String text, int viewId) {
		return tapInRow(current().getView(), text, viewId);
	}

	/** Taps the view with the id inside the row that shows the text, of the list on the page whose view is root. */
	public static boolean tapInRow(View root, String text, int viewId) {
		AdapterView<?> list = find(root, AdapterView.class);
		Adapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			if (texts(row).contains(text)) return row.findViewById(viewId).performClick();
		}
		return false;
	}

	/** Answers the dialog now shown with its positive button; returns its message. */
	public static String confirmDialog() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) return null;
		String message = texts(d.getWindow().getDecorView());
		Screens.pressPositive(d);
		idle(200);
		return message;
	}

	/** A record as the server now holds it, read through the app's own client (contracts by ContractID). */
	public static DataNode contract(String id) {
		com.cyrotor.cces.data.Result r = App.sessionManager.getContractListNew("{}", App.buildUserParams());
		for (DataNode row : r.getObj().getChildren("rows")) if (id.equals(row.getRawValue("ContractID"))) return row;
		return null;
	}

	/** An adjustment as the server now holds it. */
	public static DataNode adjust(String id) {
		com.cyrotor.cces.data.Result r = App.sessionManager.getContractAdjustList("{}", App.buildUserParams());
		for (DataNode row : r.getObj().getChildren("rows")) if (id.equals(row.getRawValue("AdjustID"))) return row;
		return null;
	}

	/** Taps the tile showing name on the main screen's home page (MobilePages' main screen), as a user does. */
	public static void tile(String name) {
		AdapterView<?> tiles = com.cyrotor.cces.mobile.MobilePages.firstList(com.cyrotor.cces.mobile.MobilePages.current().getView());
		for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
			View tile = tiles.getAdapter().getView(i, null, tiles);
			if (texts(tile).contains(name + "|")) tiles.performItemClick(tile, i, i);
		}
		com.cyrotor.cces.mobile.MobilePages.settle();
	}

	/** The web view of the page now shown (MobilePages' screen) follows the link showing text on the page it loaded, as a tap on it does. */
	public static void follow(String text) throws IOException {
		android.webkit.WebView w = find(com.cyrotor.cces.mobile.MobilePages.current().getView(), android.webkit.WebView.class);
		String href = link(org.robolectric.Shadows.shadowOf(w).getLastLoadedUrl(), text);
		org.robolectric.Shadows.shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, href);
		com.cyrotor.cces.mobile.MobilePages.settle();
	}

	/** The address of the link showing text on the web page at url, read as the web view gets it (Robolectric's draws no page). */
	public static String link(String url, String text) throws IOException {
		Matcher m = Pattern.compile("<a href=[\"']([^\"']*)[\"']>" + Pattern.quote(text) + "</a>").matcher(WebPages.fetch(url));
		if (!m.find()) throw new AssertionError("no link " + text + " on " + url);
		return m.group(1);
	}

	/** The form row titled so (FormRow titles the row with its T). */
	public com.cyrotor.cces.mobile.form.FormRow row(String title) {
		View v = label(current().getView(), title);
		while (v != null && !(v instanceof com.cyrotor.cces.mobile.form.FormRow)) v = (View) v.getParent();
		return (com.cyrotor.cces.mobile.form.FormRow) v;
	}

	/** Taps the part of the form row that the user taps (the first view in it with a click listener). */
	public void tapRowField(String title) {
		View v = clickable(row(title));
		v.performClick();
		idle(500);
	}

	private static View clickable(View v) {
		if (v.hasOnClickListeners()) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = clickable(((ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The text box of the form row titled so (FormRow titles the row with its T). */
	public android.widget.EditText field(String title) {
		return field(current().getView(), title);
	}

	/** The text box of the form row titled so, on the page whose view is root. */
	public static android.widget.EditText field(View root, String title) {
		TextView label = label(root, title);
		View v = label;
		while (v != null && !(v instanceof com.cyrotor.cces.mobile.form.FormRow)) v = (View) v.getParent();
		return find(v, android.widget.EditText.class);
	}

	private static TextView label(View v, String text) {
		if (v instanceof TextView && !(v instanceof android.widget.EditText) && text.contentEquals(((TextView) v).getText())) return (TextView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = label(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Taps a title-bar button of the page shown. */
	public void tapTitle(int id) {
		activity.findViewById(id).performClick();
		idle(300);
	}

	/** The first visible view of the type in the tree. */
	public static <V> V find(View v, Class<V> type) {
		if (v == null || v.getVisibility() != View.VISIBLE) return null;
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void collect(View v, StringBuilder sb) {
		if (v == null || v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
		if (v instanceof AdapterView) {
			AdapterView<?> av = (AdapterView<?>) v;
			Adapter a = av.getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++) collect(a.getView(i, null, av), sb);
			return;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
