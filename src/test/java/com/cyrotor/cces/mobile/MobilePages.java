package com.cyrotor.cces.mobile;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.cyrotor.cces.Screens;
import com.cyrotor.cces.WebPages;
import com.cyrotor.cces.base.BasePageFragment;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;

import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * Test helper: the app's page host (MainActForSecond) with a plain start page on it, from which pages are opened the
 * way the app opens them (the start page's to.../toFragment... calls, or MenuOptions.openOption), or the main screen
 * (MainAct) with its tabs; and what the current page, its dialogs and toasts show.
 */
public final class MobilePages {
	private static com.cyrotor.cces.base.BaseMainActivity act;
	private static org.robolectric.android.controller.ActivityController<? extends com.cyrotor.cces.base.BaseMainActivity> controller;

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
		controller = Screens.host("host");
		act = controller.get();
		act.replacePage(HostPage.class, null);
		settle();
		return (HostPage) current();
	}

	public static com.cyrotor.cces.base.BaseMainActivity activity() {
		return act;
	}

	/** Opens the main screen (MainAct) as the log-in screen does for the account logged in; returns the first tab's page. */
	public static BasePageFragment main() {
		controller = org.robolectric.Robolectric.buildActivity(MainAct.class).setup();
		act = controller.get();
		settle();
		return current();
	}

	/** From the main screen of the account logged in, taps 我的 and the link of its web section (MyMiddleWebAddress); returns the page it opens. */
	public static BasePageFragment link(String link) throws Exception {
		main();
		tab("我的");
		WebPages.tap(link);
		return current();
	}

	/** Taps the main screen's tab that shows title, as a user does; returns the page it shows. */
	public static BasePageFragment tab(String title) {
		for (int id : new int[] { com.cyrotor.cces.R.id.tab_1, com.cyrotor.cces.R.id.tab_2, com.cyrotor.cces.R.id.tab_3,
				com.cyrotor.cces.R.id.tab_4, com.cyrotor.cces.R.id.tab_5 }) {
			View tab = act.findViewById(id);
			if (tab != null && tab.isShown() && find(tab, title) != null) {
				tab.performClick();
				settle();
				return current();
			}
		}
		throw new AssertionError("no tab " + title + ": " + texts(act.getWindow().getDecorView()));
	}

	/** The page now shown. */
	public static BasePageFragment current() {
		return (BasePageFragment) Screens.page(act);
	}

	/** Runs the main looper a little (animations, posted work, finished background tasks). */
	public static void settle() {
		Screens.settle();
	}

	/** Lets background work run until the condition holds, up to 15 s; returns whether it held. */
	public static boolean waitFor(Callable<Boolean> condition) {
		return Screens.waitFor(condition, 15000);
	}

	/** Waits until the current page shows the text; returns the page text. */
	public static String waitForText(String text) {
		waitFor(() -> screen().contains(text));
		return screen();
	}

	/** The text the current page shows (list rows rendered through their adapters). */
	public static String screen() {
		BasePageFragment page = current();
		return page == null ? "" : Screens.texts(page.getView());
	}

	/** The text of the latest dialog still showing, or "". */
	public static String dialog() {
		return Screens.dialog();
	}

	public static String toast() {
		return Screens.toast();
	}

	/** The first shown view under root whose text equals text, or null. */
	public static View find(View root, String text) {
		return Screens.find(root, text);
	}

	/** Clicks the view showing text on the current page (or its nearest clickable parent). */
	public static void click(String text) {
		Screens.click(current().getView(), text, () -> " on " + current().getClass().getSimpleName() + ": " + screen());
	}

	/** Clicks the view showing text in the latest dialog. */
	public static void clickInDialog(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		Screens.click(d == null ? null : d.getWindow().getDecorView(), text, () -> ": " + dialog());
	}

	/** Picks the row showing text in the pull-up picker (FilterListMenu) now open; returns whether one was found. */
	public static boolean pick(String text) {
		return Screens.pickRow(firstList(act.getContentLayout()), text);
	}

	/** The text of the pull-up picker (FilterListMenu) area. */
	public static String picker() {
		return Screens.texts(act.getContentLayout());
	}

	/** The rows of a list reply read straight from the stand-in (Obj.rows, rows, or Obj as a list). */
	public static java.util.List<DataNode> rows(com.cyrotor.cces.data.Result r) {
		return Screens.rows(r);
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
		if (find(act.getContentLayout(), text) == null && pick(text)) return;
		Screens.click(act.getContentLayout(), text, () -> ": " + picker());
	}

	/** Types text into the field that shows hint (or text) on the current page. */
	public static void type(String hint, String text) {
		View v = find(current().getView(), hint);
		if (!(v instanceof android.widget.EditText)) throw new AssertionError("no field \"" + hint + "\": " + screen());
		((android.widget.EditText) v).setText(text);
	}
	/** The user leaves the app and comes back (e.g. from WeChat): the host is paused and resumed. */
	public static void leaveAndReturn() {
		controller.pause().stop().restart().start().resume();
		settle();
	}
	/** All the text a user sees in the view tree (list rows rendered through their adapters). */
	public static String texts(View v) {
		return Screens.texts(v);
	}
}
