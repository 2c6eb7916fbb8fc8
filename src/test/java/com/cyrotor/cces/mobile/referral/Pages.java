package com.cyrotor.cces.mobile.referral;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cyrotor.cces.Screens;
import com.cyrotor.cces.base.BasePageFragment;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobilePages;

import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * Test helper: the app's page host (MainActForSecond) with a plain start page on it, from which pages are opened the
 * way the app opens them (the start page's to.../toFragment... calls, or MenuOptions.openOption), or the main
 * screen and the links of its 我的 page; and what the current page, its dialogs and toasts show.
 */
final class Pages {
	private static com.cyrotor.cces.base.BaseMainActivity act;

	private Pages() {
	}

	/** A plain page to open others from, as any screen of the app would. */
	public static class HostPage extends MobilePages.HostPage {
		public HostPage() {
		}

		public HostPage(DataHolder holder) {
			super(holder);
		}
	}

	/** Starts the host activity with the start page shown; returns the start page. */
	static HostPage start() {
		act = Screens.host("host").get();
		act.replacePage(HostPage.class, null);
		settle();
		return (HostPage) current();
	}

	/** From the main screen, taps 我的 and its row that shows text, as a user does; the page it opens is current. */
	static void mine(String row) {
		MobilePages.main();
		MobilePages.tab("我的");
		MobilePages.click(row);
		act = MobilePages.activity();
	}

	/** From the agent's main screen, taps 我的 and the link of its web section, as a user does; the page it opens is current. */
	static void link(String link) throws Exception {
		MobilePages.link(link);
		act = MobilePages.activity();
	}

	/** The page now shown. */
	static BasePageFragment current() {
		return (BasePageFragment) Screens.page(act);
	}

	/** Runs the main looper a little (animations, posted work, finished background tasks). */
	static void settle() {
		Screens.settle();
	}

	/** Lets background work run until the condition holds, up to 8 s; returns whether it held. */
	static boolean waitFor(Callable<Boolean> condition) {
		return Screens.waitFor(condition, 8000);
	}

	/** Waits until the current page shows the text; returns the page text. */
	static String waitForText(String text) {
		waitFor(() -> screen().contains(text));
		return screen();
	}

	/** The text the current page shows (list rows rendered through their adapters). */
	static String screen() {
		BasePageFragment page = current();
		return page == null ? "" : Screens.texts(page.getView());
	}

	/** The text of the latest dialog still showing, or "". */
	static String dialog() {
		return Screens.dialog();
	}

	static String toast() {
		return Screens.toast();
	}

	/** The first shown view under root whose text equals text, or null. */
	static View find(View root, String text) {
		return Screens.find(root, text);
	}

	/** Clicks the view showing text on the current page (or its nearest clickable parent). */
	static void click(String text) {
		Screens.click(current().getView(), text, () -> " on " + current().getClass().getSimpleName() + ": " + screen());
	}

	/** Clicks the view showing text in the latest dialog. */
	static void clickInDialog(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		Screens.click(d == null ? null : d.getWindow().getDecorView(), text, () -> ": " + dialog());
	}

	/** Picks the row showing text in the pull-up picker (FilterListMenu) now open; returns whether one was found. */
	static boolean pick(String text) {
		View shown = find(act.getContentLayout(), text);
		if (shown != null) {
			Screens.clickUp(shown);
			settle();
			return true;
		}
		return Screens.pickRow(firstList(act.getContentLayout()), text);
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
		return Screens.texts(act.getContentLayout());
	}

	/** The rows of a list reply read straight from the stand-in (Obj.rows, rows, or Obj as a list). */
	static java.util.List<DataNode> rows(com.cyrotor.cces.data.Result r) {
		return Screens.rows(r);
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
			if (Screens.texts(row(i)).contains(text)) return i;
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
