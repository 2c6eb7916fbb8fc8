package com.cyrotor.cces.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BasePageFragment;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Test helper: the app's page host (MainActForSecond) with a plain start page on it, from which pages are opened the
 * way the app opens them (the start page's to.../toFragment... calls, or MenuOptions.openOption), and what the
 * current page, its dialogs and toasts show.
 */
public final class MobilePages {
	private static MainActForSecond act;
	private static org.robolectric.android.controller.ActivityController<MainActForSecond> controller;

	private MobilePages() {
	}

	/** A plain page to open others from, as any screen of the app would. */
	public static class HostPage extends MobileBaseFragment {
		public HostPage() {
		}

		public HostPage(DataHolder holder) {
			super(holder);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
			return new FrameLayout(inflater.getContext());
		}
	}

	/** Starts the host activity with the start page shown; returns the start page. */
	public static HostPage start() {
		Intent intent = new Intent(App.getContext(), MainActForSecond.class);
		intent.putExtra("param_type", "host");
		intent.putExtra("param_dataRecord", new DataNode());
		controller = Robolectric.buildActivity(MainActForSecond.class, intent).setup();
		act = controller.get();
		act.replacePage(HostPage.class, null);
		settle();
		return (HostPage) current();
	}

	public static MainActForSecond activity() {
		return act;
	}

	/** The page now shown. */
	public static BasePageFragment current() {
		return (BasePageFragment) act.getSupportFragmentManager().findFragmentById(R.id.__content);
	}

	/** Runs the main looper a little (animations, posted work, finished background tasks). */
	public static void settle() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}

	/** Lets background work run until the condition holds, up to 8 s; returns whether it held. */
	public static boolean waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			settle();
			try {
				if (Boolean.TRUE.equals(condition.call())) return true;
			} catch (Exception e) {
				// not yet
			}
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Waits until the current page shows the text; returns the page text. */
	public static String waitForText(String text) {
		waitFor(() -> screen().contains(text));
		return screen();
	}

	/** The text the current page shows (list rows rendered through their adapters). */
	public static String screen() {
		BasePageFragment page = current();
		StringBuilder out = new StringBuilder();
		if (page != null && page.getView() != null) collect(page.getView(), out);
		return out.toString();
	}

	/** The text of the latest dialog still showing, or "". */
	public static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing() || d.getWindow() == null) return "";
		StringBuilder out = new StringBuilder();
		collect(d.getWindow().getDecorView(), out);
		return out.toString();
	}

	public static String toast() {
		String t = ShadowToast.getTextOfLatestToast();
		return t == null ? "" : t;
	}

	private static void collect(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) out.append(t).append('|');
			CharSequence h = ((TextView) v).getHint();
			if ((t == null || t.length() == 0) && h != null) out.append('(').append(h).append(")|");
		}
		if (v instanceof ExpandableListView) {
			ExpandableListView list = (ExpandableListView) v;
			android.widget.ExpandableListAdapter a = list.getExpandableListAdapter();
			for (int g = 0; a != null && g < a.getGroupCount(); g++) {
				collect(a.getGroupView(g, list.isGroupExpanded(g), null, list), out);
				if (list.isGroupExpanded(g)) {
					for (int c = 0; c < a.getChildrenCount(g); c++) collect(a.getChildView(g, c, c == a.getChildrenCount(g) - 1, null, list), out);
				}
			}
			return;
		}
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			Adapter a = list.getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++) collect(a.getView(i, null, list), out);
			return;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	/** The first shown view under root whose text equals text, or null. */
	public static View find(View root, String text) {
		if (root == null || root.getVisibility() != View.VISIBLE) return null;
		if (root instanceof TextView && (text.equals(String.valueOf(((TextView) root).getText()))
				|| ((TextView) root).getText().length() == 0 && text.equals(String.valueOf(((TextView) root).getHint())))) return root;
		if (root instanceof ViewGroup && !(root instanceof AdapterView)) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Clicks the view showing text on the current page (or its nearest clickable parent). */
	public static void click(String text) {
		View v = find(current().getView(), text);
		if (v == null) throw new AssertionError("no view shows \"" + text + "\" on " + current().getClass().getSimpleName() + ": " + screen());
		clickUp(v);
		settle();
	}

	/** Clicks the view showing text in the latest dialog. */
	public static void clickInDialog(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d == null ? null : find(d.getWindow().getDecorView(), text);
		if (v == null) throw new AssertionError("no dialog view shows \"" + text + "\": " + dialog());
		clickUp(v);
		settle();
	}

	private static void clickUp(View v) {
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
		v.performClick();
	}

	/** Picks the row showing text in the pull-up picker (FilterListMenu) now open; returns whether one was found. */
	public static boolean pick(String text) {
		AdapterView<?> list = firstList(act.getContentLayout());
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, (ViewGroup) list);
			StringBuilder t = new StringBuilder();
			collect(row, t);
			if (t.toString().contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				settle();
				return true;
			}
		}
		return false;
	}

	/** The text of the pull-up picker (FilterListMenu) area. */
	public static String picker() {
		StringBuilder out = new StringBuilder();
		if (act.getContentLayout() != null) collect(act.getContentLayout(), out);
		return out.toString();
	}

	/** The rows of a list reply read straight from the stand-in (Obj.rows, rows, or Obj as a list). */
	public static java.util.List<DataNode> rows(com.cyrotor.cces.data.Result r) {
		DataNode d = r.getData();
		if (d.getChildren("rows") != null) return d.getChildren("rows");
		if (d.getChild("Obj") != null && d.getChild("Obj").getChildren("rows") != null) return d.getChild("Obj").getChildren("rows");
		return d.getChildren("Obj");
	}

	/** The view with the id on the current page. */
	public static View view(int id) {
		return current().getView().findViewById(id);
	}

	/** Row i of the first list on the current page, rendered by its adapter (its click listeners attached). */
	public static View row(int i) {
		AdapterView<?> list = firstList(current().getView());
		if (list == null) throw new AssertionError("no list on " + current().getClass().getSimpleName());
		return list.getAdapter().getView(i, null, (ViewGroup) list);
	}

	public static int rowCount() {
		AdapterView<?> list = firstList(current().getView());
		return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	public static AdapterView<?> firstList(View v) {
		if (v instanceof AdapterView) return (AdapterView<?>) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> f = firstList(((ViewGroup) v).getChildAt(i));
				if (f != null) return f;
			}
		}
		return null;
	}
	/** Clicks the view showing text in the pull-up menu area (GridDraneRen, FilterListMenu) now open. */
	public static void clickInMenu(String text) {
		View v = find(act.getContentLayout(), text);
		if (v == null) {
			if (pick(text)) return;
			throw new AssertionError("no menu view shows \"" + text + "\": " + picker());
		}
		clickUp(v);
		settle();
	}

	/** Types text into the field that shows hint (or text) on the current page. */
	public static void type(String hint, String text) {
		View v = find(current().getView(), hint);
		if (!(v instanceof android.widget.EditText)) throw new AssertionError("no field \"" + hint + "\": " + screen());
		((android.widget.EditText) v).setText(text);
	}
	/** The rows the stand-in server now holds in a table (read from the running server). */
	@SuppressWarnings("unchecked")
	public static org.json.JSONArray table(String name) {
		try {
			java.lang.reflect.Field f = com.cyrotor.cces.StandInSession.class.getDeclaredField("server");
			f.setAccessible(true);
			Object server = f.get(null);
			java.lang.reflect.Field t = server.getClass().getDeclaredField("tables");
			t.setAccessible(true);
			return ((java.util.Map<String, org.json.JSONArray>) t.get(server)).get(name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The row of a server table whose field holds value, or null. */
	public static org.json.JSONObject tableRow(String name, String field, String value) {
		org.json.JSONArray rows = table(name);
		for (int i = 0; i < rows.length(); i++) {
			if (value.equals(rows.optJSONObject(i).optString(field))) return rows.optJSONObject(i);
		}
		return null;
	}
	/** The user leaves the app and comes back (e.g. from WeChat): the host is paused and resumed. */
	public static void leaveAndReturn() {
		controller.pause().stop().restart().start().resume();
		settle();
	}
	/** All the text a user sees in the view tree (list rows rendered through their adapters). */
	public static String texts(View v) {
		StringBuilder out = new StringBuilder();
		if (v != null) collect(v, out);
		return out.toString();
	}
}
