package com.cyrotor.cces.mobile.referral;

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
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.cces.mobile.MobileBaseFragment;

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
final class Pages {
	private static MainActForSecond act;

	private Pages() {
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
	static HostPage start() {
		Intent intent = new Intent(App.getContext(), MainActForSecond.class);
		intent.putExtra("param_type", "host");
		intent.putExtra("param_dataRecord", new DataNode());
		act = Robolectric.buildActivity(MainActForSecond.class, intent).setup().get();
		act.replacePage(HostPage.class, null);
		settle();
		return (HostPage) current();
	}

	static MainActForSecond activity() {
		return act;
	}

	/** The page now shown. */
	static BasePageFragment current() {
		return (BasePageFragment) act.getSupportFragmentManager().findFragmentById(R.id.__content);
	}

	/** Runs the main looper a little (animations, posted work, finished background tasks). */
	static void settle() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}

	/** Lets background work run until the condition holds, up to 8 s; returns whether it held. */
	static boolean waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 8000;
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
	static String waitForText(String text) {
		waitFor(() -> screen().contains(text));
		return screen();
	}

	/** The text the current page shows (list rows rendered through their adapters). */
	static String screen() {
		BasePageFragment page = current();
		StringBuilder out = new StringBuilder();
		if (page != null && page.getView() != null) collect(page.getView(), out);
		return out.toString();
	}

	/** The text of the latest dialog still showing, or "". */
	static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing() || d.getWindow() == null) return "";
		StringBuilder out = new StringBuilder();
		collect(d.getWindow().getDecorView(), out);
		return out.toString();
	}

	static String toast() {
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
	static View find(View root, String text) {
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
	static void click(String text) {
		View v = find(current().getView(), text);
		if (v == null) throw new AssertionError("no view shows \"" + text + "\" on " + current().getClass().getSimpleName() + ": " + screen());
		clickUp(v);
		settle();
	}

	/** Clicks the view showing text in the latest dialog. */
	static void clickInDialog(String text) {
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
	static boolean pick(String text) {
		View shown = find(act.getContentLayout(), text);
		if (shown != null) {
			clickUp(shown);
			settle();
			return true;
		}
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

	/**
	 * Opens the picker behind the field showing text and picks item; a field whose options are still loading is
	 * tapped again once they have come (as a user would).
	 */
	static boolean choose(String text, String item) {
		for (int attempt = 0; attempt < 3; attempt++) {
			if (!picker().contains(item)) click(text);
			long end = System.currentTimeMillis() + 3000;
			while (!picker().contains(item) && System.currentTimeMillis() < end) {
				settle();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return false;
				}
			}
			if (picker().contains(item)) return pick(item);
		}
		return false;
	}

	/** The text of the pull-up picker (FilterListMenu) area. */
	static String picker() {
		StringBuilder out = new StringBuilder();
		if (act.getContentLayout() != null) collect(act.getContentLayout(), out);
		return out.toString();
	}

	/** The rows of a list reply read straight from the stand-in (Obj.rows, rows, or Obj as a list). */
	static java.util.List<DataNode> rows(com.cyrotor.cces.data.Result r) {
		DataNode d = r.getData();
		if (d.getChildren("rows") != null) return d.getChildren("rows");
		if (d.getChild("Obj") != null && d.getChild("Obj").getChildren("rows") != null) return d.getChild("Obj").getChildren("rows");
		return d.getChildren("Obj");
	}

	/** The view with the id on the current page. */
	static View view(int id) {
		return current().getView().findViewById(id);
	}

	/** Row i of the first list on the current page, rendered by its adapter (its click listeners attached). */
	static View row(int i) {
		AdapterView<?> list = firstList(current().getView());
		if (list == null) throw new AssertionError("no list on " + current().getClass().getSimpleName());
		return list.getAdapter().getView(i, null, (ViewGroup) list);
	}

	/** Clicks the view with the id in row i of the first list on the current page (the row itself for id 0). */
	static void clickRow(int i, int id) {
		View row = row(i);
		View v = id == 0 ? row : row.findViewById(id);
		if (v == null) throw new AssertionError("row " + i + " has no view " + id);
		v.performClick();
		settle();
	}

	/** Index of the first row of the first list on the current page whose text contains text, or -1. */
	static int rowWith(String text) {
		for (int i = 0; i < rowCount(); i++) {
			StringBuilder t = new StringBuilder();
			collect(row(i), t);
			if (t.toString().contains(text)) return i;
		}
		return -1;
	}

	/** The first shown edit field on the current page that is empty, or the first one. */
	static android.widget.EditText firstEdit() {
		java.util.List<android.widget.EditText> all = new java.util.ArrayList<>();
		edits(current().getView(), all);
		for (android.widget.EditText e : all) if (e.getText().length() == 0) return e;
		if (all.isEmpty()) throw new AssertionError("no edit field on " + current().getClass().getSimpleName());
		return all.get(0);
	}

	private static void edits(View v, java.util.List<android.widget.EditText> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof android.widget.EditText) out.add((android.widget.EditText) v);
		if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** The value view of the form row labelled label on the current page (what a picker or the keyboard fills). */
	static TextView field(String label) {
		View l = find(current().getView(), label);
		if (l == null) throw new AssertionError("no row \"" + label + "\": " + screen());
		View row = l;
		while (!(row instanceof android.widget.TableRow) && row.getParent() instanceof View) row = (View) row.getParent();
		TextView v = otherText((ViewGroup) row, l);
		if (v == null) throw new AssertionError("row \"" + label + "\" has no value view");
		return v;
	}

	private static TextView otherText(ViewGroup g, View not) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View c = g.getChildAt(i);
			if (c != not && c instanceof TextView && !(c instanceof android.widget.CheckBox)) return (TextView) c;
			if (c instanceof ViewGroup) {
				TextView t = otherText((ViewGroup) c, not);
				if (t != null) return t;
			}
		}
		return null;
	}

	static int rowCount() {
		AdapterView<?> list = firstList(current().getView());
		return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	static AdapterView<?> firstList(View v) {
		if (v == null || v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null && ((AdapterView<?>) v).getAdapter().getCount() > 0) return (AdapterView<?>) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> f = firstList(((ViewGroup) v).getChildAt(i));
				if (f != null) return f;
			}
		}
		return null;
	}
}
